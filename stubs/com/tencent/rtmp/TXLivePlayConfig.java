// Stand-in for Tencent LiteAV's player settings: only what the app sets. The stand-in player
// receives no stream messages, so there is nothing to enable.
package com.tencent.rtmp;

public class TXLivePlayConfig {

    public void setEnableMessage(boolean enable) {
    }
}
