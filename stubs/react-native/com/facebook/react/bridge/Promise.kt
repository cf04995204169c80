// Stand-in for React Native's Promise (the host app's React Native supplies the real one).
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)
}
