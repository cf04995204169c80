// Stand-in for React Native's ThemedReactContext (the host app's React Native supplies the real
// one).
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.bridge.ReactApplicationContext

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ContextWrapper(base)
