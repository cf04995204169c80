/*
 * Pairs one body part with its coordinate and score.
 */
package com.eldario.app.ml.horses

import android.graphics.PointF

data class HorseBodyKeypoint(
    val bodyPart: HorseBodyPart,
    val coordinate: PointF,
    val score: Float,
)
