/*
 * Registers the app's own native modules and its live video view manager with React Native, so JS
 * can reach them.
 */
package com.dralafen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's own native modules and its live video view, as JS reaches them.
 */
public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // JS reaches each module under the name it reports, not under its class name. For example,
        // StatusBarTextModule is "StatusBarTextColor" and UnionPayModule is "UnionPay", as
        // MainActivityTest checks.
        return Arrays.<NativeModule>asList(
                new NetNativeModule(reactContext),
                new OpenNativeModule(reactContext),
                new LivePlayNativeModule(reactContext),
                new StatusBarTextModule(reactContext),
                new UnionPayModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The only view manager here, reached in JS as "LivePlayView". Its views are IPlayLayout.
        return Arrays.<ViewManager>asList(new LivePlayView());
    }
}
