/*
 * Registers this code with React Native. Each call builds new instances for the given context: the
 * live tracking view manager and the horse movie view manager, then this module alongside the GPS
 * module from a sibling package.
 */
package com.eldario.app.ml

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.SimpleViewManager
import com.eldario.app.gps.AppGpsModule
import com.eldario.app.ml.horses.movies.HorseMovieViewManager

class BlackdogPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<out View>> {
        return listOf<SimpleViewManager<out View>>(
            BlackdogLiveViewManager(),
            HorseMovieViewManager(),
        )
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule> {
        return listOf<ReactContextBaseJavaModule>(
            BlackdogModule(reactContext),
            AppGpsModule(reactContext)
        )
    }
}
