/*
 * Supplies the React Native host for the whole app. The host builds its modules and views from the
 * QQ map package and AppPackage, with developer support turned off.
 */
package com.dralafen;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.soldevex.reactnative.qqmap.QQMapPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // False makes React Native load the bundled JS instead of asking a development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The map package is given the Application. MainActivityTest checks that it supplies
            // QQMapModule, QQGeolocationModule and the RCTQQMapView manager.
            return Arrays.<ReactPackage>asList(
                    new QQMapPackage(MainApplication.this),
                    new AppPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
