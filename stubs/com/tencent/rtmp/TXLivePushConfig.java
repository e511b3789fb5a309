// Stand-in for Tencent LiteAV's pusher settings: the pause image, its timing, the pause flag and
// the home orientation, kept as set.
package com.tencent.rtmp;

import android.graphics.Bitmap;

public class TXLivePushConfig {

    private Bitmap mPauseImg = null;
    private int mPauseTime = 0;
    private int mPauseFps = 0;
    private int mPauseFlag = 0;
    private int mHomeOrientation = 1;

    public void setPauseImg(Bitmap bitmap) {
        mPauseImg = bitmap;
    }

    public void setPauseImg(int time, int fps) {
        mPauseTime = time;
        mPauseFps = fps;
    }

    public void setPauseFlag(int flag) {
        mPauseFlag = flag;
    }

    public void setHomeOrientation(int orientation) {
        mHomeOrientation = orientation;
    }
}
