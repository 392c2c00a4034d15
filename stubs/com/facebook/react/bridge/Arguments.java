// Stand-in for React Native's Arguments: makes plain Java maps and lists in place of the native ones.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

public final class Arguments {
    private Arguments() {}

    /**
     * Gives a plain HashMap-backed map, unlike React Native, whose createMap returns a
     * native-backed WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    private static final class JavaMap extends HashMap<String, Object> implements WritableMap {
        @Override public void putBoolean(String key, boolean value) { put(key, value); }

        @Override public void putDouble(String key, double value) { put(key, value); }

        @Override public void putString(String key, String value) { put(key, value); }

        @Override public void putArray(String key, WritableArray value) { put(key, value); }

        @Override public HashMap<String, Object> toHashMap() { return this; }
    }

    private static final class JavaArray extends ArrayList<Object> implements WritableArray {
        @Override public void pushString(String value) { add(value); }
    }
}
