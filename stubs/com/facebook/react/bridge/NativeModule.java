// Stand-in for React Native's NativeModule: a module has a name for JavaScript and is let go with invalidate().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void invalidate();
}
