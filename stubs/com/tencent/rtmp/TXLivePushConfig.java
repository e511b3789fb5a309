// Stand-in for Tencent LiteAV's pusher settings: the pause image, its timing, the pause flag and
// the home orientation. The stand-in pusher never pushes, so none of them acts on anything.
package com.tencent.rtmp;

import android.graphics.Bitmap;

public class TXLivePushConfig {

    public void setPauseImg(Bitmap bitmap) {
    }

    public void setPauseImg(int time, int fps) {
    }

    public void setPauseFlag(int flag) {
    }

    public void setHomeOrientation(int orientation) {
    }
}
