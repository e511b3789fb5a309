/*
 * Hands React Native the two native modules and the map view manager that make up the map bridge.
 */
package com.soldevex.reactnative.qqmap;

import android.content.Context;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QQMapPackage implements ReactPackage {

    private Context mContext;
    QQMapViewManager qqMapViewManager;

    public QQMapPackage(Context context) {
        mContext = context;
        // Built once here, so every createViewManagers call returns this same manager, which then
        // serves every map view and keys its state by view id.
        qqMapViewManager = new QQMapViewManager();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new QQMapModule(reactContext),
                new GeolocationModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(qqMapViewManager);
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        // No JavaScript modules are declared.
        return Collections.emptyList();
    }

}
