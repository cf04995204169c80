/*
 * Holds the one active rider or horse tracker for the whole process so that every BlackdogModule
 * call sees the same state.
 */
package com.eldario.app.ml

import com.eldario.app.ml.horses.HorseCameraTracker
import com.eldario.app.ml.riders.RiderCameraTracker

class BlackdogState private constructor() {
    companion object {
        @Volatile
        private var instance: BlackdogState? = null

        /**
         * The volatile field and the second check inside the lock make concurrent first calls
         * create only one instance.
         */
        fun getInstance(): BlackdogState =
            instance ?: synchronized(this) {
                instance ?: BlackdogState().also { instance = it }
            }
    }

    var riderCameraTracker: RiderCameraTracker? = null
    var horseCameraTracker: HorseCameraTracker? = null
}
