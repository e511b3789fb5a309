// Stand-in for Tencent LiteAV's push listener: the pusher's events (e.g. 1003 camera opened) and
// its net status.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePushListener {
    void onPushEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
