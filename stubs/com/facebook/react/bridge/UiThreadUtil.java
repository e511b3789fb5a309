// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {

    /** Posts to the main looper, as React Native does; the runnable runs when the looper does. */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
