// Stand-in for React Native (a host that cannot run on a JVM): view managers and their props.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T> {

    public void addView(T parent, View child, int index) {
        parent.addView(child, index);
    }

}
