package com.eldario.app.ml.horses.movies

import com.facebook.react.bridge.ReadableMap

// Falls back to default extension/flexion angles for the gait when either value is missing.
private fun checkMetrics(gait: HorseMovieGait, bodyPart: CheckMetricsBodyPart, extension: Double?,
                         flexion: Double?): Pair<Double, Double>
{
    // Both values must be present to be used; if only one is given, it is dropped in favour of the
    // defaults.
    if (extension != null && flexion != null) {
        return Pair(extension, flexion)
    }
    // Each branch returns from inside its when, and the when covers every gait, so only the final
    // else can fall through.
    return if (bodyPart == CheckMetricsBodyPart.ELBOW_KNEE) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(45.0, -29.0)
            HorseMovieGait.TROT -> return Pair(68.0, -7.0)
            HorseMovieGait.CANTER -> return Pair(87.0, 9.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.STIFLE_HOCK) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(7.0, -45.0)
            HorseMovieGait.TROT -> return Pair(22.0, -32.0)
            HorseMovieGait.CANTER -> return Pair(15.0, -40.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.KNEE_FETLOCK) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(20.0, -47.0)
            HorseMovieGait.TROT -> return Pair(25.0, -61.0)
            HorseMovieGait.CANTER -> return Pair(31.0, -45.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.HOCK_FETLOCK) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(33.0, -27.0)
            HorseMovieGait.TROT -> return Pair(41.0, -23.0)
            HorseMovieGait.CANTER -> return Pair(49.0, -17.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.KNEE_FETLOCK_INSIDE) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(20.0, -47.0)
            HorseMovieGait.TROT -> return Pair(25.0, -61.0)
            HorseMovieGait.CANTER -> return Pair(14.0, -55.0)
        }
    }
    else if (bodyPart == CheckMetricsBodyPart.HOCK_FETLOCK_INSIDE) {
        when (gait) {
            HorseMovieGait.WALK -> return Pair(33.0, -27.0)
            HorseMovieGait.TROT -> return Pair(41.0, -23.0)
            HorseMovieGait.CANTER -> return Pair(27.0, -29.0)
        }
    }
    else {
        // Reached for NECK, HEAD and WITHERS_CROUP, which belong to the three-value overload.
        throw IllegalArgumentException("Invalid bodyPart")
    }
}

// Falls back to a range of one degree around the average (or a default average) when any value is missing.
private fun checkMetrics(bodyPart: CheckMetricsBodyPart,
                         extension: Double?, flexion: Double?,
                         average: Double?): Triple<Double, Double, Double>
{
    // All three values must be present to be used; if average is present but an extension or
    // flexion is missing, the range is rebuilt around it.
    if (extension != null && flexion != null && average != null) {
        return Triple(extension, flexion, average)
    }

    return if (bodyPart == CheckMetricsBodyPart.NECK) {
        // With average 12 this yields extension 13, flexion 11 and average 12.
        average?.let { Triple(it + 1, it - 1, it) } ?: Triple(1.0, -1.0, 10.0)
    }
    else if (bodyPart == CheckMetricsBodyPart.HEAD) {
        average?.let { Triple(it + 1, it - 1, it) } ?: Triple(1.0, -1.0, 0.0)
    }
    else if (bodyPart == CheckMetricsBodyPart.WITHERS_CROUP) {
        average?.let { Triple(it + 1, it - 1, it) } ?: Triple(1.0, -1.0, 0.0)
    }
    else {
        // Reached for the six joint pairs, which belong to the two-value overload.
        throw IllegalArgumentException("Invalid bodyPart")
    }
}

/**
 * Returns null only when the key is absent.
 */
fun ReadableMap.getDoubleOrNull(key: String): Double?
{
    return if (this.hasKey(key)) this.getDouble(key)
    else null
}
