// Stand-in for React Native's WritableArray: the values pushed on it.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);
}
