// Stand-in for React Native (a host that cannot run on a JVM): the host classes that start the app.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/** Starts React Native for its component and keeps the context's current activity. */
public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactInstanceManager().createReactContextInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(this);
        super.onDestroy();
    }
}
