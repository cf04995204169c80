/*
 * Hosts the renderer in an Android View and runs its animation loop. Changing metrics, gait or
 * line colour rebuilds the renderer through tryCreate and requests a frame. Each onDraw passes the
 * seconds elapsed since baseTime and asks for another frame while not paused, so frames keep
 * coming until the view is paused or has no renderer. A paused view draws the pose at time 0.
 */
package com.eldario.app.ml.horses.movies

import android.content.Context
import android.graphics.Canvas
import android.view.View

import com.facebook.react.bridge.ReadableMap

class HorseMovieView(context: Context) : View(context)
{
    var metrics: ReadableMap? = null
        set(value) {
            // An equal value (==) skips the rebuild. Any change, including to null, replaces the
            // renderer, which becomes null when tryCreate cannot build one.
            if (field == value) return
            field = value
            invalidateRenderer()
        }

    var gait: HorseMovieGait? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateRenderer()
        }

    var linesColor: String? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateRenderer()
        }

    var isPaused = false
        set(value) {
            if (field == value) return
            field = value
            // Unpausing resets baseTime, so motion restarts from time 0 (the pose shown while
            // paused) and restarts the frame loop that onDraw stopped.
            if (!field) {
                baseTime = System.currentTimeMillis()
                postInvalidateOnAnimation()
            }
        }

    private var horseFigureRenderer: HorseFigureRenderer? = null
    private var baseTime = 0L

    private fun invalidateRenderer()
    {
        horseFigureRenderer = HorseFigureRenderer.tryCreate(metrics, gait, linesColor ?: "#01FFB7")
        postInvalidateOnAnimation()
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        baseTime = System.currentTimeMillis()
    }

    override fun onDraw(canvas: Canvas)
    {
        super.onDraw(canvas)
        // With no renderer, nothing is drawn and no next frame is requested; the loop resumes only
        // when a property change or unpausing posts a frame.
        horseFigureRenderer ?: return

        horseFigureRenderer?.draw(canvas,
                if (isPaused) 0.0 else (System.currentTimeMillis() - baseTime) / 1000.0)

        if (!isPaused) postInvalidateOnAnimation()
    }
}
