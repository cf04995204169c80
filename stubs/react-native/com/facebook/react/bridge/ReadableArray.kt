// Stand-in for React Native's ReadableArray (the host app's React Native supplies the real one).
package com.facebook.react.bridge

interface ReadableArray {
    fun size(): Int

    fun getString(index: Int): String?
}
