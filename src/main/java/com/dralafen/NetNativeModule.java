/*
 * Bridges a native messaging connection to React Native JavaScript. JS must call init first: it
 * creates the connection and registers this module as its listener, and every other bridged method
 * does nothing until then or after destInit. Status changes and incoming messages arrive through
 * onNetStatus and onMessage, are converted to WritableMaps and emitted as device events on the UI
 * thread. Sending, broadcasting and joining groups instead report their result through a per-call
 * listener that converts it into a map passed to the JS callback.
 */
package com.dralafen;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NetNativeModule extends ReactContextBaseJavaModule implements INetCallback {

    /**
     * Kept to reach the JS event emitter in javaToJs.
     */
    private ReactContext mReactContext = null;
    /**
     * Null before init and after destInit; every bridged method checks it before use.
     */
    private NetConnect mNetConnect = null;
    /**
     * Event names JS subscribes to for status and message events.
     */
    private String netStatusEvent = "NetStatusEvent";
    private String messageEvent = "MessageEvent";
    private String ip = null;
    private int port = 9090;

    public NetNativeModule(ReactApplicationContext reactContext) {

        super(reactContext);
        mReactContext = reactContext;
        Log.d("NetNativeModule","NetNativeModule ");
    }

    /**
     * Name under which JS reaches these bridged methods.
     */
    @Override
    public String getName() {
        return "NetNativeModule";
    }

    @ReactMethod
    public void init(String uid) {
        Log.d("hyz","uid ="+uid);
        // Repeated init calls are ignored until destInit clears the connection, so the uid from
        // the first call stays in effect.
        if (mNetConnect == null) {
            mNetConnect = NetConnect.getInstance(null);
            mNetConnect.init(uid);

            // Registering this module routes status and message events to onNetStatus and
            // onMessage below.
            mNetConnect.addNetListener(this);
        }
    }

    @ReactMethod
    public void destInit() {

        Log.d("hyz","destInit");
        if (mNetConnect != null) {
            mNetConnect.destInit();
            // Clearing the field lets a later init build and register a connection again.
            mNetConnect = null;
        }
    }

    @ReactMethod
    public void connect(String ip, int port) {

        Log.d("hyz","connect");
        if (mNetConnect != null) {
           // Connects only when getConnectStatus reports -1; any other value just logs an error.
           if (mNetConnect.getConnectStatus() == -1) {
               mNetConnect.connect(ip, port);
           }else {
                // 已连接上可添加弹窗提示
                Log.e("hyz", "Had been connected");
           }
        }
    }


    @ReactMethod
    public void broadcastMsg(String groupid, String data, final Callback callback) {

        Log.d("hyz","broadcastMsg groupid="+groupid);
        if (mNetConnect != null) {
            // This listener handles only the reply to this call. Its status callback is ignored,
            // and the result fields are copied under fixed keys, with the times stored as doubles
            // because JS numbers are doubles.
            mNetConnect.broadcastMsg(groupid, data, new INetCallback() {
                @Override
                public void onNetStatus(int i) {
                }

                @Override
                public void onMessage(NetConnect.ParamObject paramObject) {
                    if (callback != null) {
                        WritableMap map = Arguments.createMap();
                        map.putString("cid", paramObject.mCid);
                        map.putDouble("ct", paramObject.mCt);
                        map.putInt("type", paramObject.mType);
                        map.putString("data", paramObject.mData);
                        map.putDouble("giveUpTime", paramObject.giveUpTime);
                        map.putInt("sendStatus", paramObject.mSendStatus);
                        callback.invoke(map);
                    }
                }
            });

        }
    }

    @ReactMethod
    public void joinGroup(String groupid, final Callback callback) {

        Log.d("hyz","joinGroup groupid="+groupid);
        if (mNetConnect != null) {
            // The group join result is mapped with the same keys as in broadcastMsg.
            mNetConnect.joinGroup(groupid, new INetCallback() {
                @Override
                public void onNetStatus(int i) {
                }

                @Override
                public void onMessage(NetConnect.ParamObject paramObject) {
                    if (callback != null) {
                        WritableMap map = Arguments.createMap();
                        map.putString("cid", paramObject.mCid);
                        map.putDouble("ct", paramObject.mCt);
                        map.putInt("type", paramObject.mType);
                        map.putString("data", paramObject.mData);
                        map.putDouble("giveUpTime", paramObject.giveUpTime);
                        map.putInt("sendStatus", paramObject.mSendStatus);
                        callback.invoke(map);
                    }
                }
            });

        }
    }



    @ReactMethod
    public void getConnetStatus(final Callback callback) {

        // The value -5 is only logged, because the JS callback is invoked only when a connection
        // exists, so before init it never fires.
        int status = -5;

        if (mNetConnect != null) {

            status = mNetConnect.getConnetStatus();

            WritableMap map = Arguments.createMap();
            map.putInt("status", status);
            callback.invoke(map);
        }

        Log.d("hyz"," getConnetStatus status="+status);

    }

    @ReactMethod
    public void sendMsg(String uid, String data, final Callback callback) {

        Log.d("hyz","sendMsg msgStr="+data);
        if (mNetConnect != null) {

            // The reply to a direct message is mapped with the same keys as in broadcastMsg.
            mNetConnect.sendMsg(uid, data, new INetCallback() {
                @Override
                public void onNetStatus(int i) {
                }

                @Override
                public void onMessage(NetConnect.ParamObject paramObject) {
                    if (callback != null) {
                        WritableMap map = Arguments.createMap();
                        map.putString("cid", paramObject.mCid);
                        map.putDouble("ct", paramObject.mCt);
                        map.putInt("type", paramObject.mType);
                        map.putString("data", paramObject.mData);
                        map.putDouble("giveUpTime", paramObject.giveUpTime);
                        map.putInt("sendStatus", paramObject.mSendStatus);
                        callback.invoke(map);
                    }
                }
            });
        }
    }





    /**
     * The emit is posted to the UI thread, and a null event name drops the event.
     */
    private void javaToJs(final String eventName,final WritableMap writableMap) {
        if (eventName != null) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, writableMap);
                }
            });
        }
    }


    @Override
    public void onNetStatus(int i) {
        Log.d("hyz","onNetStatus");
        // The status code is passed through unchanged under the key status.
        WritableMap map = Arguments.createMap();
        map.putInt("status", i);
        javaToJs(netStatusEvent,map);
    }

    @Override
    public void onMessage(NetConnect.ParamObject paramObject) {
        Log.d("hyz","onMessage");
        WritableMap map = Arguments.createMap();

        // The cid and data keys are left out when null or empty, so for mCid equal to an empty
        // string JS sees no cid key; the other four fields are always set.
        if (paramObject.mCid != null && !paramObject.mCid.isEmpty()) {
            map.putString("cid", paramObject.mCid);
        }
        if (paramObject.mData != null && !paramObject.mData.isEmpty()) {
            map.putString("data", paramObject.mData);
        }
        map.putDouble("ct", paramObject.mCt);
        map.putInt("type", paramObject.mType);
        map.putInt("sendStatus", paramObject.mSendStatus);
        map.putDouble("giveUpTime", paramObject.giveUpTime);

        javaToJs(messageEvent,map);
    }
}
