/*
 * Pairs one body part with its position and confidence score; the position can be reassigned.
 */
package com.eldario.app.ml.riders

import android.graphics.PointF

data class RiderKeypoint(
  val bodyPart: RiderBodyPart,
  var coordinate: PointF,
  val score: Float
)
