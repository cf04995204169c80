/*
 * Exposes HorseMovieView to React Native under the name "HorseMovie" and copies each prop onto the
 * view. The view's setters do the rebuilding and frame scheduling. metrics and linesColor pass
 * through unchanged, and gait strings are matched against each HorseMovieGait rawValue.
 */
package com.eldario.app.ml.horses.movies

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class HorseMovieViewManager : SimpleViewManager<HorseMovieView>()
{
    override fun createViewInstance(reactContext: ThemedReactContext): HorseMovieView =
        HorseMovieView(reactContext)

    @ReactProp(name = "metrics")
    fun setMetrics(view: HorseMovieView, value: ReadableMap?)
    {
        view.metrics = value
    }

    @ReactProp(name = "gait")
    fun setGait(view: HorseMovieView, value: String?)
    {
        // A null or unknown gait string clears the gait rather than keeping the previous one.
        view.gait = when {
            // Matching is exact and case-sensitive, so "Walk" also clears the gait.
            value == HorseMovieGait.WALK.rawValue -> HorseMovieGait.WALK
            value == HorseMovieGait.TROT.rawValue -> HorseMovieGait.TROT
            value == HorseMovieGait.CANTER.rawValue -> HorseMovieGait.CANTER
            else -> null
        }
    }

    @ReactProp(name = "linesColor")
    fun setLinesColor(view: HorseMovieView, value: String?)
    {
        view.linesColor = value
    }

    /**
     * React Native passes false when this prop is unset, which resumes the animation.
     */
    @ReactProp(name = "isPaused", defaultBoolean = false)
    fun setIsPaused(view: HorseMovieView, value: Boolean)
    {
        view.isPaused = value
    }

    override fun getName() = "HorseMovie"
}
