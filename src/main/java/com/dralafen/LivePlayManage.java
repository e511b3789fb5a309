/*
 * Drives a single shared live pusher and a single live player for a React Native bridge: camera
 * preview, pushing to a URL, and playback into layouts supplied by the view manager. Preview and
 * push are linked through preViewStatus and pushUrl. A preview asked for before a push layout
 * exists is parked as status 2 and started later by setIPushLayout. A push asked for without a
 * preview first starts the preview, and the pusher's camera-opened event then calls startPush
 * again with the stored URL. Player and pusher events become maps sent to JS through the
 * registered LivePlayNativeModule, and most int methods return -1 when the pusher or player they
 * drive does not exist yet.
 */
package com.dralafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.ITXLivePushListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePushConfig;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class LivePlayManage {

    /**
     * Quality levels; mQuality defaults to the high level, while setVideoQuality passes the
     * caller's int to the pusher without checking it against these values.
     */
    public static final int VIDEO_QUALITY_STANDARD_DEFINITION   = 1;
    public static final int VIDEO_QUALITY_HIGH_DEFINITION = 2;
    public static final int VIDEO_QUALITY_SUPER_DEFINITION = 3;


    private static LivePlayManage mLivePlayManage = null;

    /**
     * Creates the instance lazily on the first call and starts its handler thread there; the
     * context from that first call is kept for every later pusher and player, and context
     * arguments on later calls are ignored.
     */
    public static LivePlayManage getInstance(Context context){
        if (mLivePlayManage == null){
            mLivePlayManage = new LivePlayManage();
            mLivePlayManage.init(context);

        }
        return mLivePlayManage;
    }

    private Context mContext = null;
    private TXLivePusher mTXLivePusher = null;
    private IPlayLayout mIPlayLayout = null;
    private TXLivePushConfig mLivePushConfig = null;
    private TXCloudVideoView mTXCloudVideoView = null;
    private TXCloudVideoView mPlayVideoView = null;
    /**
     * Status 2 is set only by startCameraPreview when no push layout exists yet; setIPushLayout
     * and handler message 1 retry the preview only in that state.
     */
    private int preViewStatus = 0;//0 未开始, 1 已开始, 2需要开始
    /**
     * Set by pausePusher only when the pusher was really pushing; stopPush resumes and resets it
     * before stopping so the next session starts unpaused.
     */
    private int pauseStatus = 0;////0 未暂停, 1 暂停
    /**
     * URL kept by startPush so the camera-opened event (1003) and handler message 2 can push once
     * the preview is up; stopPush clears it.
     */
    private String pushUrl = null;
    private Handler mHandler = null;
    private int mQuality = VIDEO_QUALITY_HIGH_DEFINITION;

    private TXLivePlayer mLivePlayer = null;
    private int mLivePlayerStatus = 0;////0 停止, 1在播放
    private TXLivePlayConfig mPlayConfig = null;
    /**
     * setIPushLayout sets both fields, but stopPush clears only IPushLayout, so IPushLayout2 keeps
     * the last layout and lets startPush rebuild a preview into it after a stop.
     */
    private IPlayLayout IPushLayout = null;
    private IPlayLayout IPushLayout2 = null;


    // Runs a looper on a background thread so that mHandler can receive preview/push messages
    Runnable handlerLoop = new Runnable() {

        @Override

        public void run() {

            // A looper must be prepared on this thread before the Handler below is built, since a
            // Handler created on a thread without a looper throws.
            Looper.prepare();

            // The handler is bound to this background thread's looper, so messages 1 and 2 run
            // startCameraPreview and startPush here rather than on the UI thread.
            mHandler = new Handler(){

                @Override
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    // Message 1 retries a parked preview only while status is 2; message 2 pushes
                    // the stored URL only if one is set.
                    if (msg.what == 1){
                        if (preViewStatus == 2){
                            Log.d("hyz", "handleMessage msg.what == 1");
                            startCameraPreview(null);
                        }
                    }else if (msg.what == 2){
                        Log.d("hyz", "handleMessage msg.what == 2 ");
                        if (pushUrl != null){
                            startPush(pushUrl);
                        }

                    }
                }
            };

            // Blocks for the life of the thread, dispatching messages to mHandler.
            Looper.loop();

        }

    };






    /**
     * Called once, from getInstance, right after construction.
     */
    private void init(Context context){
        mContext = context;
        Thread handlerThread=new Thread(handlerLoop);

        handlerThread.start();
    }

    public void setIPlayLayout(IPlayLayout iPlayLayout){
        mIPlayLayout = iPlayLayout;


    }
    /**
     * Called when the view manager receives the preView command; if a preview was requested
     * earlier without a layout (status 2), it starts now on this layout.
     */
    public void setIPushLayout(IPlayLayout iPushLayout){
        IPushLayout = iPushLayout;
        IPushLayout2 = iPushLayout;
        if (preViewStatus == 2){
            startCameraPreview(null);
        }
    }


    private LivePlayNativeModule mLivePlayNativeModule;

    public void setLivePlayNativeModule(LivePlayNativeModule livePlayNativeModule){
        mLivePlayNativeModule = livePlayNativeModule;
    }

    /**
     * A passed layout is used only when no push layout is stored; with neither, the request is
     * parked as status 2 and 0 is returned. A call while status is 1 does nothing. The pusher and
     * its config are built on the first real preview and reused until stopPush drops them, and
     * every successful call puts a freshly inflated video view into the layout.
     */
    public int startCameraPreview(IPlayLayout iPlayLayout){
        Log.d("hyz", "startCameraPreview ");
        int ret = 0;
        if (IPushLayout == null){
            if (iPlayLayout != null){
                IPushLayout = iPlayLayout;
            }else{
                preViewStatus = 2;

                Log.d("hyz", "startCameraPreview mIPlayLayout == null");
                return 0;
            }

        }

        if (IPushLayout == null){
            Log.e("hyz", "mIPlayLayout2 == null");
            ret = -1;
        }else if (preViewStatus == 1){
            Log.e("hyz", "preViewStatus == 1");
            ret = 0;
        }else{
            if (mTXLivePusher == null){
                Log.e("hyz", "startCameraPreview mTXLivePusher == null");
                // The config carries a pause image and the pause flag, so a later pausePusher
                // shows that image instead of camera frames.
                mLivePushConfig = new TXLivePushConfig();
                mTXLivePusher = new TXLivePusher(mContext);
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.yonghu_bg_suspend1);
                mLivePushConfig.setPauseImg(bitmap);
                mLivePushConfig.setPauseImg(300, 5);
                // pause both video and audio
                mLivePushConfig.setPauseFlag(3);

                mTXLivePusher.setConfig(mLivePushConfig);
                setPushListener();
            }
            // Clearing first keeps a single video view in the layout when a preview restarts after
            // a stop, because stopCameraPreview does not remove it.
            IPushLayout.removeAllViews();
            View view = LayoutInflater.from(mContext).inflate(R.layout.tx_view, null);
            // The player has its own view, so stopCameraPreview destroys this one.
            mTXCloudVideoView = view.findViewById(R.id.pusher_tx_cloud_view);
            IPushLayout.addView(mTXCloudVideoView);

            mTXLivePusher.startCameraPreview(mTXCloudVideoView);
            // Status becomes 1 here already; the camera-opened event sets it again and triggers
            // any waiting push.
            preViewStatus = 1;
            Log.d("hyz", "startCameraPreview end");



            IPushLayout.postInvalidate();

            mTXCloudVideoView.postInvalidate();



        }

        return ret;
    }

    /**
     * The flag goes to the pusher's stopCameraPreview. With no push layout the state is still
     * reset and the view destroyed, but -1 is returned; with status 0 nothing is done and 0 is
     * returned. Views stay in the layout until the next startCameraPreview clears it.
     */
    public int stopCameraPreview(boolean bool){
        Log.d("hyz", "stopCameraPreview bool == " +bool);

        int ret= 0;
        if (IPushLayout == null){

            Log.e("hyz", "IPushLayout == null");
            ret = -1;
            preViewStatus = 0;
            if (mTXLivePusher != null) {
                mTXLivePusher.stopCameraPreview(bool);
            }


            if (mTXCloudVideoView!= null ) {

                mTXCloudVideoView.onDestroy();
                mTXCloudVideoView = null;

            }
        }else if (preViewStatus == 0){
            Log.e("hyz", "stopCameraPreview preViewStatus == 0");
            ret = 0;
        }else {
            if (mTXLivePusher != null) {
                mTXLivePusher.stopCameraPreview(bool);
            }


            mTXCloudVideoView.onDestroy();
            mTXCloudVideoView = null;
            preViewStatus = 0;
            Log.d("hyz", "stopCameraPreview end");
        }
        return ret;
    }

    /**
     * With no preview running, only the preview is started (into IPushLayout2, which survives
     * stopPush) and 0 is returned; the push itself follows when event 1003 calls startPush with
     * pushUrl. With a preview running, the trimmed URL goes to startPusher, and any result other
     * than -5 is reported as 0, e.g. an SDK result of -1 still returns 0.
     */
    public int startPush(String url){
        Log.d("hyz", "startPush urlxzxc == " +url);
        int ret = -1;
        if (url == null || url.isEmpty()){
            Log.e("hyz", "url == null");
            return ret;
        }
        // Stored untrimmed before the preview check, so the deferred call from the camera-opened
        // event sees the same URL.
        pushUrl = url;


        if (preViewStatus == 0){
            Log.e("hyz", "startPush preViewStatus == 0");
            ret = startCameraPreview(IPushLayout2);
            ret = 0;

        }else{
            if (mTXLivePusher == null){
                Log.e("hyz", "startPush mTXLivePusher == null");
                return ret;
            }else{

                // Being already pushing is only logged; startPusher is still called.
                boolean bool = mTXLivePusher.isPushing();
                if (bool){
                    Log.d("hyz", "isPushing now ");
                }
                if (preViewStatus == 0) {

                    Log.e("hyz", "preViewStatus == 0");
                    return ret;
                }else{

                    url = url.trim();
                    ret = mTXLivePusher.startPusher(url);
                    // -5: license check failed
                    if (ret == -5) {
                        Log.e("hyz", "startRTMPPush: license 校验失败");
                        return ret;
                    }

                    IPushLayout.postInvalidate();

                    mTXCloudVideoView.postInvalidate();


                    Log.d("hyz", "startPusher ret= " +ret);
                    ret = 0;
                }
            }
        }

        return ret;
    }

    /**
     * Resumes a paused pusher first, stops pushing if active, stops the preview with true, then
     * drops the pusher and IPushLayout so the next preview builds a new pusher and config. With no
     * pusher, only the status is reset and -1 returned.
     */
    public int stopPush(){
        int ret= 0;
        if (mTXLivePusher == null){
            Log.e("hyz", "stopPush mTXLivePusher == null");
            preViewStatus = 0;
            ret = -1;
        }else{
            if (pauseStatus == 1){
                mTXLivePusher.resumePusher();
                pauseStatus = 0;
            }

            // Cleared before the preview stops, so a camera-opened event arriving afterwards finds
            // pushUrl null and only logs.
            pushUrl = null;
            boolean bool = mTXLivePusher.isPushing();
            if (bool){
                mTXLivePusher.stopPusher();
            }else{
                Log.e("hyz", "stopPush mTXLivePusher.isPushing is false");
            }
            // Runs while IPushLayout is still set, so a running preview takes the normal stop
            // branch rather than the no-layout one.
            stopCameraPreview(true);
            mTXLivePusher = null;
            preViewStatus = 0;
            pushUrl =null;
            IPushLayout = null;
            return ret;
        }
        return ret;
    }

    /**
     * Pauses only when not already paused and the pusher is pushing; otherwise 0 is returned and
     * nothing changes.
     */
    public  int pausePusher(){
        int ret = 0;
        if (mTXLivePusher == null){
            ret = -1;

        }else{
            if (pauseStatus != 1){
                boolean bool = mTXLivePusher.isPushing();
                if (bool){
                    mTXLivePusher.pausePusher();
                    pauseStatus = 1;
                }
            }

        }

        return  ret;
    }


    /**
     * Needs a pusher and config from an earlier preview, else returns -1. Portrait uses home orientation 1 and
     * rotation 90; landscape uses 0 and 180. In portrait, the config reaches the pusher only while
     * pushing.
     */
    public int onOrientationChange(boolean isPortrait) {
        Log.d("hyz", "isPortrait=" +isPortrait);
        int ret = 0;
        if (mTXLivePusher == null){
            Log.e("hyz", "onOrientationChange mTXLivePusher == null");
            return -1;
        }
        int renderRotation = 90;
        if (isPortrait) {
            mLivePushConfig.setHomeOrientation(1);
            renderRotation = 90;
        } else {
            mLivePushConfig.setHomeOrientation(0);
            mTXLivePusher.setConfig(mLivePushConfig);
            renderRotation = 180;
        }
        boolean bool = mTXLivePusher.isPushing();
        if (bool){
            mTXLivePusher.setConfig(mLivePushConfig);
            mTXLivePusher.setRenderRotation(renderRotation);
        }

        return ret;
    }

    /**
     * Resumes only after pausePusher recorded a pause; on an unpaused pusher it returns 0 and does
     * nothing.
     */
    public int resumePusher(){
        int ret = 0;
        if (mTXLivePusher == null){
            ret = -1;

        }else{

            if (pauseStatus != 0){
                mTXLivePusher.resumePusher();
                pauseStatus = 0;


            }


        }
        return  ret;
    }

    /**
     * Returns -1 before the first preview and after stopPush, since only startCameraPreview
     * creates the pusher; the third SDK argument is fixed to false.
     */
    public int setVideoQuality(int quality,boolean adjustBitrate){
        int ret = 0;
        if (mTXLivePusher == null){
            ret = -1;

        }else{
            mTXLivePusher.setVideoQuality(quality,adjustBitrate,false);
        }
        return  ret;
    }

    public int switchCamera(){
        int ret = 0;
        if (mTXLivePusher == null){
            ret = -1;

        }else{
            mTXLivePusher.switchCamera();
        }
        return  ret;
    }

    /**
     * Mute state goes straight to the pusher; the native module pairs it with push, pause and
     * resume.
     */
    public int setMute(boolean bool){
        int ret = 0;
        if (mTXLivePusher == null){
            ret = -1;
        }else{
            mTXLivePusher.setMute(bool);
        }
        return  ret;
    }

    /**
     * The player is created once with messages enabled and its listener attached, then reused
     * across stops. A call while status is 1 returns 0 and leaves the running stream alone.
     */
    public int startPlay(String url,int type){
        Log.d("hyz", "startPlay url123=" +url);
        int ret = 0;
        if (mLivePlayer == null){
            mPlayConfig = new TXLivePlayConfig();
            mLivePlayer = new TXLivePlayer(mContext);
            mPlayConfig.setEnableMessage(true);
            mLivePlayer.setConfig(mPlayConfig);
            setPlayListener();
        }

        if (mLivePlayerStatus == 1){
            ret = 0;
        }else{
            if (mIPlayLayout == null){
                Log.d("hyz", "startPlay mIPlayLayout == null");
                // wait up to 50 * 30ms for the play layout to be created
                int i = 0;
                // Blocks the calling thread, checking every 30 ms for up to 50 rounds, about 1.5
                // s, before giving up with -1.
                do {
                    i ++;
                    try {
                        Thread.sleep(30);
                        if (mIPlayLayout != null) break;
                        Log.d("hyz", "startPlay startPlay == null sleep");
                    } catch (Exception e) {
                    }
                } while (i < 50);
            }
            if (mIPlayLayout == null){
                Log.e("hyz", "startPlay mIPlayLayout == null");
                ret = -1;
            }else{
                // A new view is inflated and appended on each start; stopPlay removes every view
                // from the layout.
                View view = LayoutInflater.from(mContext).inflate(R.layout.tx_view, null);
                mPlayVideoView = view.findViewById(R.id.pusher_tx_cloud_view);
                mIPlayLayout.addView(mPlayVideoView);
                mLivePlayer.setPlayerView(mPlayVideoView);
                mLivePlayer.setRenderMode(0);
                // type 0 maps to SDK type 0, 1 to 1, 2 to 4, and any other value to 1; status
                // becomes 1 whatever the SDK returns.
                if (type == 0){
                    ret = mLivePlayer.startPlay(url, 0);
                }else if (type == 1){
                    ret = mLivePlayer.startPlay(url, 1);
                }else if (type == 2){
                    ret = mLivePlayer.startPlay(url, 4);
                }else{
                    ret = mLivePlayer.startPlay(url, 1);
                }

                mLivePlayerStatus = 1;
            }

        }
        return ret;
    }

    /**
     * Forwarded only while status is 1, and status stays 1, so stopPlay still works on a paused
     * stream.
     */
    public int pausePlay(){
        int ret = 0;
        if (mLivePlayer == null){//直播已经停止
            Log.e("hyz", "pausePlay mLivePlayer == null");
            ret = -1;
        }else if (mLivePlayerStatus == 0){//未在直播
            Log.e("hyz", "pausePlay mLivePlayerStatus == 0");
            ret = -1;
        }else{
            mLivePlayer.pause();
        }
        return ret;
    }
    /**
     * Same checks as pausePlay; a resume on a stream that was never paused is still passed to the
     * player.
     */
    public int resumePlay(){
        int ret = 0;
        if (mLivePlayer == null){//直播已经停止
            Log.e("hyz", "resumePlay mLivePlayer == null");
            ret = -1;
        }else if (mLivePlayerStatus == 0){//未在直播
            Log.e("hyz", "resumePlay mLivePlayerStatus == 0");
            ret = -1;
        }else{
            mLivePlayer.resume();
        }
        return ret;
    }



    /**
     * Destroys the play view, empties the layout and resets status so the next startPlay inflates
     * a fresh view; the player object is kept for reuse.
     */
    public int stopPlay(boolean bool){
        Log.d("hyz", "stopPlay bool=" +bool);
        int ret = 0;
        if (mLivePlayer == null){//直播已经停止
            Log.e("hyz", "stopPlay mLivePlayer == null");
            ret = -1;
        }else if (mLivePlayerStatus == 0){//未在直播
            Log.e("hyz", "stopPlay mLivePlayerStatus == 0");
            ret = -1;
        }else{

            mLivePlayer.stopPlay(bool); // true 清除最后一帧画面
            mPlayVideoView.onDestroy();
            mIPlayLayout.removeAllViews();
            mPlayVideoView = null;
            mLivePlayerStatus = 0;
        }

        return ret;
    }


    /**
     * Player events become an onPlayEvent JS event with playStatus: -2301 gives 10, 2004 gives 1,
     * 2006 is passed on as 2006, and 2007 and all other events send nothing. Network stats go out
     * as the Bundle's toString text under LivePlayEvent.
     */
    private void setPlayListener(){
        if (mLivePlayer != null){
            mLivePlayer.setPlayListener(new ITXLivePlayListener() {
                @Override
                public void onPlayEvent(int event, Bundle param) {
                    Log.d("hyz", "onPlayEvent event== " +event);
                    WritableMap writableMap = Arguments.createMap();
                    if (event == -2301){//网络状态问题
                        writableMap.putInt("playStatus", 10);
                        mLivePlayNativeModule.javaToJs("onPlayEvent", writableMap);
                    }else if (event == 2007){

                    }else if (event == 2004){// play begin
                        writableMap.putInt("playStatus", 1);
                        mLivePlayNativeModule.javaToJs("onPlayEvent", writableMap);
                    }else if (event == 2006){// play end
                        writableMap.putInt("playStatus", event);
                        mLivePlayNativeModule.javaToJs("onPlayEvent", writableMap);
                    }

                }

                @Override
                public void onNetStatus(Bundle bundle) {
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("onNetStatus", bundle.toString());
                    mLivePlayNativeModule.javaToJs("LivePlayEvent",writableMap);
                }
            });
        }
    }


    /**
     * Event 1002 sends status 1; event 1003 marks the preview as started and calls startPush if a
     * URL is waiting, which is how a push requested before the preview finally starts; the four
     * listed error codes send status 10. Other events and network stats send nothing.
     */
    private void setPushListener(){
        mTXLivePusher.setPushListener(new ITXLivePushListener() {
            @Override
            public void onPushEvent(int event, Bundle param) {
                Log.d("hyz", "onPushEvent var1== " +event);
                Log.d("hyz", "onPushEvent var2== " + param.toString());
                WritableMap writableMap = Arguments.createMap();
                if (event == 1002) {//开始推流/直播
                    writableMap.putInt("status", 1);
                    mLivePlayNativeModule.javaToJs("onPushEvent", writableMap);
                }else if (event == 1003){// camera opened
                    preViewStatus = 1;
                    if (pushUrl != null){
                        startPush(pushUrl);
                    }else{
                        Log.e("hyz", "PUSH_EVT_OPEN_CAMERA_SUCC pushUrl == null ");
                    }
                }else if (event == -1307
                        || event == -1313
                        || event == -1301
                        || event == -1302
                        ){// push errors
                    writableMap.putInt("status", 10);
                    Log.e("hyz", "onPushEvent erro var1=" +event);
                    mLivePlayNativeModule.javaToJs("onPushEvent", writableMap);

                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
            }
        });
    }


}
