// Stand-in for React Native's WritableArray: the values pushed on it, read back with toArrayList().
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
    void pushString(String value);

    ArrayList<Object> toArrayList();
}
