/*
 * The React Native activity for the JS component "dralafen". It records itself in a static field
 * so code without an activity reference can reach it.
 */
package com.dralafen;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;

public class MainActivity extends ReactActivity {

    /** Set by OpenNativeModule. */
    public static ReactContext myContext;
    /** Handed to the HMS push agent. */
    public static Activity myActivity;

    @Override
    protected String getMainComponentName() {
        // Must match the name under which the JS bundle registers its root component.
        return "dralafen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before `super.onCreate`, which starts loading React, so modules created during that
        // load already see the activity.
        myActivity = this;
        super.onCreate(savedInstanceState);
    }
}
