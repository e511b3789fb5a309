// Stand-in for React Native (a host that cannot run on a JVM): the host classes that start the app.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
