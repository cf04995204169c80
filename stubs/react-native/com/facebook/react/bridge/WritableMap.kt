// Stand-in for React Native's WritableMap (the host app's React Native supplies the real one).
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)

    fun putBoolean(key: String, value: Boolean)

    fun putInt(key: String, value: Int)

    fun putDouble(key: String, value: Double)

    fun putMap(key: String, value: ReadableMap?)
}
