// Stand-in for React Native's ReactMethod (the host app's React Native supplies the real one).
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
