// Stand-in for React Native (a host that cannot run on a JVM): view managers and their props.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** What the UI manager does when JS renders the view: the view gets its tag as its id. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        addEventEmitters(reactContext, view);
        return view;
    }

    /** What the UI manager calls when JS unmounts the view. */
    public void onDropViewInstance(T view) {
    }

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    /** Sets each prop through the setter whose @ReactProp carries its name, as JS props arrive. */
    public void updateProperties(T view, ReadableMap props) {
        for (String name : props.toHashMap().keySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp prop = method.getAnnotation(ReactProp.class);
                if (prop == null || !prop.name().equals(name)) {
                    continue;
                }
                Class<?> type = method.getParameterTypes()[1];
                Object value = type == int.class ? (Object) props.getInt(name)
                        : type == double.class ? (Object) props.getDouble(name)
                        : type == float.class ? (Object) (float) props.getDouble(name)
                        : type == boolean.class ? (Object) props.getBoolean(name)
                        : props.toHashMap().get(name);
                try {
                    method.invoke(this, view, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }
}
