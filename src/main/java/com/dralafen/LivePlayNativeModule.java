/*
 * Exposes the live manager to React Native. JS calls jsToJava with a command name, a parameter map
 * and a callback; the call moves to the UI thread, is dispatched by name to the shared
 * LivePlayManage, and its int result comes back as a map with key ret. In the other direction,
 * javaToJs emits device events raised by the manager's listeners, also on the UI thread. The
 * constructor registers this module with the manager, which is what lets those events reach JS,
 * and several commands also toggle the activity's keep-screen-on flag.
 */
package com.dralafen;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.rtmp.TXLivePlayer;

public class LivePlayNativeModule extends ReactContextBaseJavaModule {
    private ReactContext mReactContext = null;
    private TXLivePlayer mTXLivePlayer = null;

    public LivePlayNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // The manager keeps only the last module set, so the most recently constructed module
        // receives all later events.
        LivePlayManage.getInstance(mReactContext).setLivePlayNativeModule(this);
        Log.d("LivePlayNativeModule", "LivePlayNativeModule11" );
    }
    @Override
    public String getName() {
        return "LivePlayNativeModule";
    }
    /**
     * Parameters are read by fixed keys: b for stopPreview, url for startPush and startPlay,
     * quality and adjustBitrate, type, and bool for stopPlay and onOrientationChange. An unknown
     * command leaves ret at 0 and the callback still fires. startPush and resumePusher also unmute
     * and pausePusher mutes, and the result of setMute is not reported.
     */
    private void   doJsToJava(final String cmd, final ReadableMap mapParm, final Callback callback){
        if (cmd == null){
            Log.e("jsToJava", "cmd is null");
        }else{
            int ret = 0;
            if (cmd.equals("startPreview")){
                ret = LivePlayManage.getInstance(mReactContext).startCameraPreview(null);
                setIdleTimerDisabled(true);
            }else if(cmd.equals("stopPreview")){
                Boolean b = mapParm.getBoolean("b");

                ret = LivePlayManage.getInstance(mReactContext).stopCameraPreview(b);
                setIdleTimerDisabled(false);
            }else if(cmd.equals("startPush")){
                String url = mapParm.getString("url");
                ret = LivePlayManage.getInstance(mReactContext).startPush(url);
                LivePlayManage.getInstance(mReactContext).setMute(false);
                setIdleTimerDisabled(true);
            }else if (cmd.equals("stopPush")){

                ret = LivePlayManage.getInstance(mReactContext).stopPush();

            }else if (cmd.equals("setVideoQuality")){
                int quality =  mapParm.getInt("quality");
                boolean adjustBitrate =  mapParm.getBoolean("adjustBitrate");
                ret = LivePlayManage.getInstance(mReactContext).setVideoQuality(quality,adjustBitrate);
            }else if (cmd.equals("startPlay")){
                String url = mapParm.getString("url");
                int type =  mapParm.getInt("type");
                Log.d("jsToJava", "startPlay url ="+url);
                setIdleTimerDisabled(true);
                ret = LivePlayManage.getInstance(mReactContext).startPlay(url,type);
            }else if (cmd.equals("stopPlay")){
                boolean bool =  mapParm.getBoolean("bool");
                ret = LivePlayManage.getInstance(mReactContext).stopPlay(bool);
                setIdleTimerDisabled(false);
            } else if (cmd.equals("pausePlay")){
                ret = LivePlayManage.getInstance(mReactContext).pausePlay();
            }
            else if (cmd.equals("resumePlay")){
            ret = LivePlayManage.getInstance(mReactContext).resumePlay();
            }
            else if (cmd.equals("switchCamera")){
                ret = LivePlayManage.getInstance(mReactContext).switchCamera();
            }else if (cmd.equals("keepScreenOn")){
                setIdleTimerDisabled(true);
            }else if (cmd.equals("pausePusher")){
                ret = LivePlayManage.getInstance(mReactContext).pausePusher();
                LivePlayManage.getInstance(mReactContext).setMute(true);

            }else if (cmd.equals("resumePusher")){
                ret = LivePlayManage.getInstance(mReactContext).resumePusher();
                LivePlayManage.getInstance(mReactContext).setMute(false);
            }else if (cmd.equals("onOrientationChange")){
                boolean bool =  mapParm.getBoolean("bool");
                ret = LivePlayManage.getInstance(mReactContext).onOrientationChange(bool);
            }

            // The callback is optional; when given it always receives a map holding ret.
            if (callback != null) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("ret", ret);
                callback.invoke(writableMap);
            }


            if (cmd.equals("startPlay")){
                Log.d("jsToJava", "startPlay 22222cmd =" +cmd);
            }
        }
    }
    @ReactMethod
    public void jsToJava(final String cmd, final ReadableMap mapParm, final Callback callback) {
        Log.d("hyz", "jsToJava cmd =" +cmd);
        // Posting to the UI thread means the callback runs later on that thread, not before
        // jsToJava returns.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doJsToJava(cmd, mapParm, callback);

            }
        });
    }

    /**
     * Events with a null name are dropped; the map is emitted to JS as given through
     * RCTDeviceEventEmitter.
     */
    public void  javaToJs(final String eventName, final WritableMap map){
        if (eventName != null){
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mReactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventName, map);

                }
            });
        }


    }

    /**
     * Sets or clears keep-screen-on on the current activity's window; with no activity attached,
     * the request is only logged.
     */
    private void setIdleTimerDisabled(boolean bool) {
        Activity myActivity = getCurrentActivity();
        if (myActivity != null){
            if (bool){
                myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }else{
                myActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        }else{
            Log.e("hyz", "setIdleTimerDisabled erro");
        }
    }
}
