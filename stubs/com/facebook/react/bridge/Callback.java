// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
