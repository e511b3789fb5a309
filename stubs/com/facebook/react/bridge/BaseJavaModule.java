// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {

    /** Constants that JS reads once, or null. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
