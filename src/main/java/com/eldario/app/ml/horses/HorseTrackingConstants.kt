package com.eldario.app.ml.horses

object HorseTrackingConstants {
    /**
     * Minimum score threshold.
     */
    const val MIN_SCORE_THRESHOLD = 0.4f

    /**
     * Stride duration range in seconds.
     */
    const val MIN_STRIDE_SECONDS = 0.35
    const val MAX_STRIDE_SECONDS = 1.4

    /**
     * Head angle thresholds in degrees, used for the head indicator color.
     */
    const val HEAD_BEHIND_THRESHOLD = -5.0
    /**
     * A head angle below -5 or above 25 is colored as a warning. Values between them, inclusive,
     * count as good.
     */
    const val HEAD_POKING_NOSE_THRESHOLD = 25.0
}
