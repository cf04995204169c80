// Stand-in for React Native's Arguments (the host app's React Native supplies the real one).
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
