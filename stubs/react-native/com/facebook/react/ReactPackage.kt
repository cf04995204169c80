// Stand-in for React Native's ReactPackage (the host app's React Native supplies the real one).
package com.facebook.react

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.SimpleViewManager

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<out View>>
}
