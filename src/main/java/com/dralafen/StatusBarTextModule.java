/*
 * Exposes a React Native module that tells JavaScript whether dark status bar text is supported
 * and how tall the status bar is, and lets it switch the text between dark and light. getConstants
 * reads the API level and calls getHeight; changeStatusBarTextColor posts a flag change to the
 * activity's UI thread. Each activity access checks both hasCurrentActivity and null, so with no
 * activity nothing changes.
 */
package com.dralafen;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class StatusBarTextModule extends ReactContextBaseJavaModule {
  /**
   * Kept so the current activity is looked up at each call instead of holding one.
   */
  public ReactContext mReactApplicationContext;
  private static final String SDK_UP_VERSION_M = "VERSION";
  private static final String STATUSBAR_HEIGHT = "BAR_HEIGHT";
  public StatusBarTextModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactApplicationContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name, not the class name.
    return "StatusBarTextColor";
  }
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // The light status bar flag exists from API 23, so VERSION is true from there.
    // changeStatusBarTextColor uses the same test.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      constants.put(SDK_UP_VERSION_M, true);
    } else {
      constants.put(SDK_UP_VERSION_M, false);
    }
    // The height is fixed when the constants are built, so with no activity then, JavaScript sees
    // getHeight's fallback.
    constants.put(STATUSBAR_HEIGHT, this.getHeight());
    return constants;
  }

  public int getHeight() {
    // Fallback when there is no activity or the platform dimension is missing; found values are in
    // pixels.
    int height = 30;
    Activity currentActivity = getCurrentActivity();
    if (mReactApplicationContext.hasCurrentActivity() && currentActivity != null) {
      int resourceId = currentActivity
              .getResources()
              .getIdentifier(
                      "status_bar_height",
                      "dimen", "android"
              );
      // getIdentifier returns 0 when the name is not found.
      if (resourceId > 0) {
        height = currentActivity
                .getResources()
                .getDimensionPixelSize(
                        resourceId
                );
      }
    }
    return height;
  }

  @ReactMethod
  public void changeStatusBarTextColor(boolean isBlack) {
    // Below API 23 the call does nothing, matching VERSION false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Activity currentActivity = mReactApplicationContext.getCurrentActivity();
      if (mReactApplicationContext.hasCurrentActivity() && currentActivity != null) {
        if (isBlack) {
          // Window flags must change on the UI thread, while React methods run on the bridge's
          // module thread.
          currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Looked up again because the activity may have gone or changed before the posted
              // work runs.
              Activity currentActivity = mReactApplicationContext.getCurrentActivity();
              if (mReactApplicationContext.hasCurrentActivity() && currentActivity != null) {
                // Adds the light status bar flag; the decor view's other flags stay.
                View decorView = currentActivity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
              }
            }
          });
        } else {
          currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Activity currentActivity = mReactApplicationContext.getCurrentActivity();
              if (mReactApplicationContext.hasCurrentActivity() && currentActivity != null) {
                // Clears only the light status bar flag; the decor view's other flags stay.
                View decorView = currentActivity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
              }
            }
          });
        }
      }
    }
  }
}
