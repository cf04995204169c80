// Stand-in for React Native's ReadableMap (the host app's React Native supplies the real one).
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getString(name: String): String?

    fun getBoolean(name: String): Boolean

    fun getInt(name: String): Int

    fun getDouble(name: String): Double

    fun getArray(name: String): ReadableArray?

    fun getMap(name: String): ReadableMap?
}
