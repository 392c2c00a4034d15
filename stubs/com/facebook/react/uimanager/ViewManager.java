// Stand-in for React Native's ViewManager: only named as the type of a package's view managers.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
