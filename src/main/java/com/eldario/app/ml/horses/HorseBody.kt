/*
 * Holds one horse pose as keypoints indexed by each body part's rawValue, with lookups that return
 * null when that part has no keypoint.
 */
package com.eldario.app.ml.horses

import android.graphics.PointF

class HorseBody(
    /**
     * Horse body keypoints in the order of [HorseBodyPart]
     */
    val keypoints: Array<HorseBodyKeypoint?>,
    val totalScore: Float,
) {
    operator fun get(bodyPart: HorseBodyPart): PointF? {
        return keypoints[bodyPart.rawValue]?.coordinate
    }

    fun getKeypoint(bodyPart: HorseBodyPart): HorseBodyKeypoint? {
        return keypoints[bodyPart.rawValue]
    }

    fun getScore(bodyPart: HorseBodyPart): Float? {
        return keypoints[bodyPart.rawValue]?.score
    }
}
