// Stand-in for React Native's ReactApplicationContext (the host app's React Native supplies the
// real one). Events that modules emit to JavaScript go to the listener that the host sets.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(context: Context) : ContextWrapper(context) {
    var jsEventListener: ((eventName: String, data: Any?) -> Unit)? = null

    /**
     * Only RCTDeviceEventEmitter survives this cast, unlike React Native, which supplies other
     * JavaScript modules too.
     */
    fun <T : Any> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
        DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data -> jsEventListener?.invoke(eventName, data) }
    )
}
