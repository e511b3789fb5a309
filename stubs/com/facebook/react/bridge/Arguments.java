// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
