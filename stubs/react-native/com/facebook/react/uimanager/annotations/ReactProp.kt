// Stand-in for React Native's ReactProp (the host app's React Native supplies the real one).
package com.facebook.react.uimanager.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String, val defaultBoolean: Boolean = false)
