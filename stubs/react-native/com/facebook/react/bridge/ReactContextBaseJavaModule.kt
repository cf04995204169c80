// Stand-in for React Native's ReactContextBaseJavaModule (the host app's React Native supplies the
// real one).
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) {
    abstract fun getName(): String
}
