// Stand-in for React Native's ReactContextBaseJavaModule: a native module made with the application context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void invalidate() {
    }
}
