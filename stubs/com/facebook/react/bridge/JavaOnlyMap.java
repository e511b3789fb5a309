// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map-backed WritableMap; numbers are kept as JS keeps them, as doubles. */
public class JavaOnlyMap implements WritableMap {

    private final HashMap<String, Object> mBackingMap = new HashMap<>();

    /** Builds a map from key, value, key, value, ...; whole numbers become doubles, as from JS. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            map.mBackingMap.put((String) keysAndValues[i], value instanceof Number ? ((Number) value).doubleValue() : value);
        }
        return map;
    }

    @Override public boolean hasKey(String name) { return mBackingMap.containsKey(name); }
    @Override public boolean isNull(String name) { return mBackingMap.get(name) == null; }
    @Override public boolean getBoolean(String name) { return (Boolean) mBackingMap.get(name); }
    @Override public double getDouble(String name) { return ((Number) mBackingMap.get(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) mBackingMap.get(name)).intValue(); }
    @Override public String getString(String name) { return (String) mBackingMap.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) mBackingMap.get(name); }
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(mBackingMap); }

    @Override public void putNull(String key) { mBackingMap.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { mBackingMap.put(key, value); }
    @Override public void putDouble(String key, double value) { mBackingMap.put(key, value); }
    @Override public void putInt(String key, int value) { mBackingMap.put(key, (double) value); }
    @Override public void putString(String key, String value) { mBackingMap.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { mBackingMap.put(key, value); }

    @Override public String toString() { return mBackingMap.toString(); }
}
