// Stand-in for Tencent LiteAV's play listener: the player's events (2004 play begin, -2301 network
// error) and its net status.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
