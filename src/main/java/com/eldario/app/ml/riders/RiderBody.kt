package com.eldario.app.ml.riders

import android.graphics.PointF

/**
 * Holds one detected pose: a point and a confidence score for each body part, indexed by
 * RiderBodyPart.rawValue, plus an overall score.
 */
data class RiderBody(
    val coordinates: List<PointF>,
    val scores: List<Float>,
    val totalScore: Float
) {
    /**
     * Lookups assume both lists are ordered by rawValue and long enough for the part asked for;
     * otherwise indexing throws.
     */
    operator fun get(bodyPart: RiderBodyPart): PointF {
        return coordinates[bodyPart.rawValue]
    }

    fun getX(bodyPart: RiderBodyPart): Float {
        return coordinates[bodyPart.rawValue].x
    }

    fun getY(bodyPart: RiderBodyPart): Float {
        return coordinates[bodyPart.rawValue].y
    }

    fun getScore(bodyPart: RiderBodyPart): Float {
        return scores[bodyPart.rawValue]
    }
}
