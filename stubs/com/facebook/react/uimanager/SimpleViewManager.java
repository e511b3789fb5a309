// Stand-in for React Native (a host that cannot run on a JVM): view managers and their props.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
