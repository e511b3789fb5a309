// Stand-in for React Native (a host that cannot run on a JVM): Java-only bridge types.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A list-backed WritableArray; numbers are kept as JS keeps them, as doubles. */
public class JavaOnlyArray implements WritableArray {

    private final ArrayList<Object> mBackingList = new ArrayList<>();

    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : values) {
            // Each number is stored as a double here, unlike React Native's JavaOnlyArray.of,
            // which stores the given values unchanged.
            array.mBackingList.add(value instanceof Number ? ((Number) value).doubleValue() : value);
        }
        return array;
    }

    @Override public int size() { return mBackingList.size(); }
    @Override public boolean isNull(int index) { return mBackingList.get(index) == null; }
    @Override public boolean getBoolean(int index) { return (Boolean) mBackingList.get(index); }
    @Override public double getDouble(int index) { return ((Number) mBackingList.get(index)).doubleValue(); }
    @Override public int getInt(int index) { return ((Number) mBackingList.get(index)).intValue(); }
    @Override public String getString(int index) { return (String) mBackingList.get(index); }
    @Override public ReadableMap getMap(int index) { return (ReadableMap) mBackingList.get(index); }

    @Override public void pushNull() { mBackingList.add(null); }
    @Override public void pushBoolean(boolean value) { mBackingList.add(value); }
    @Override public void pushDouble(double value) { mBackingList.add(value); }
    @Override public void pushInt(int value) { mBackingList.add((double) value); }
    @Override public void pushString(String value) { mBackingList.add(value); }
    @Override public void pushMap(ReadableMap map) { mBackingList.add(map); }

    @Override public String toString() { return mBackingList.toString(); }
}
