/*
 * Converts raw tilt angles from the Android orientation sensor into a surface rotation constant
 * and passes itself to the callback on each known reading. startUpdating enables the lazily
 * created sensor listener and close disables it.
 */
package com.eldario.app.ml

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

class DeviceOrientationListener(
    private val androidContext: Context,
    private val onChange: (DeviceOrientationListener) -> Unit,
) : AutoCloseable {

    var surfaceOrientation: Int = Surface.ROTATION_0
        private set

    var tiltAngle: Int = 0
        private set

    private val orientationEventListener by lazy {
        object : OrientationEventListener(androidContext) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) return

                tiltAngle = orientation

                // Each 90-degree range is mapped to a quarter turn, e.g. 100 degrees falls in
                // 45..134 and gives ROTATION_270, while 320 or 10 fall through to ROTATION_0.
                surfaceOrientation = when (orientation) {
                    in 45..134 -> Surface.ROTATION_270
                    in 135..224 -> Surface.ROTATION_180
                    in 225..314 -> Surface.ROTATION_90
                    else -> Surface.ROTATION_0
                }
                onChange(this@DeviceOrientationListener)
            }
        }
    }

    fun startUpdating() {
        orientationEventListener.enable()
    }

    override fun close() {
        orientationEventListener.disable()
    }
}
