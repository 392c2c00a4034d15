// Stand-in for React Native's WritableMap: the values put in it, read back with toHashMap().
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putArray(String key, WritableArray value);

    HashMap<String, Object> toHashMap();
}
