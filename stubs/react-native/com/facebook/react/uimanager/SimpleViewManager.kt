// Stand-in for React Native's SimpleViewManager (the host app's React Native supplies the real
// one). The host sets props through the setters annotated with ReactProp.
package com.facebook.react.uimanager

import android.view.View

abstract class SimpleViewManager<T : View> {
    abstract fun getName(): String

    abstract fun createViewInstance(reactContext: ThemedReactContext): T
}
