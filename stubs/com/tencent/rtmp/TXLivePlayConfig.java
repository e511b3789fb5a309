// Stand-in for Tencent LiteAV's player settings: only what the app sets.
package com.tencent.rtmp;

public class TXLivePlayConfig {

    private boolean mEnableMessage = false;

    public void setEnableMessage(boolean enable) {
        mEnableMessage = enable;
    }
}
