// Stand-in for React Native's DeviceEventManagerModule (the host app's React Native supplies the
// real one).
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
