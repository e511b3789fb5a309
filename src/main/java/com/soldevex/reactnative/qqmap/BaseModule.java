/*
 * Base class for the map library's React modules. It holds a context field and an event helper
 * that emits to JS listeners by event name.
 */
package com.soldevex.reactnative.qqmap;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Base of the library's modules: the React context and device events to JS.
 */
public abstract class BaseModule extends ReactContextBaseJavaModule {

    /**
     * The constructor does not set this field, and `sendEvent` reads it, so it must be assigned
     * before any event is sent.
     */
    protected ReactApplicationContext context;

    public BaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    protected void sendEvent(String eventName, WritableMap params) {
        // Goes through RCTDeviceEventEmitter, so JS receives it on the device event listeners for
        // eventName.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
