// Stand-in for Tencent LiteAV's TXLivePusher (camera capture and RTMP push): the camera preview
// binds a TXCloudVideoView and reports camera-opened (1003) to the listener on the main thread. No
// licence is ever set in this build, so startPusher always refuses with -5, as the SDK's licence
// check does; there is no key and no way round it. Since nothing is ever pushed, the settings of the
// picture and sound have nothing to act on.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePusher {

    private static final int EVT_OPEN_CAMERA_SUCC = 1003;
    private static final int ERR_LICENSE_CHECK_FAIL = -5;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePushListener mListener = null;
    private TXCloudVideoView mPreviewView = null;
    private int mPreviewSession = 0;
    private boolean mFrontCamera = true;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
    }

    public void setPushListener(ITXLivePushListener listener) {
        mListener = listener;
    }

    /** The camera "opens" once the main looper runs; a preview stopped before then reports nothing. */
    public void startCameraPreview(TXCloudVideoView view) {
        mPreviewView = view;
        final int session = ++mPreviewSession;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (session == mPreviewSession && mPreviewView != null && mListener != null) {
                    Bundle param = new Bundle();
                    param.putString("msg", "camera opened, front=" + mFrontCamera);
                    mListener.onPushEvent(EVT_OPEN_CAMERA_SUCC, param);
                }
            }
        });
    }

    public void stopCameraPreview(boolean clearLastFrame) {
        mPreviewSession++;
        mPreviewView = null;
    }

    /** The licence check: no licence is set, so every push is refused before anything is sent. */
    public int startPusher(String url) {
        return ERR_LICENSE_CHECK_FAIL;
    }

    public void stopPusher() {
    }

    /** No push ever starts (see startPusher). */
    public boolean isPushing() {
        return false;
    }

    public void pausePusher() {
    }

    public void resumePusher() {
    }

    public void setMute(boolean mute) {
    }

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
    }

    public void switchCamera() {
        mFrontCamera = !mFrontCamera;
    }

    public void setRenderRotation(int rotation) {
    }
}
