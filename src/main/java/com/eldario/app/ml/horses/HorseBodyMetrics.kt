/*
 * Holds one frame's horse measurements: the rein the horse is on plus a set of named angles, any
 * of which may be null, which the per-rein aggregator routes by that rein.
 */
package com.eldario.app.ml.horses

data class HorseBodyMetrics(
    val rein: HorseRein,
    val headAngle: Double?,
    val elbowKneeAngle: Double?,
    val stifleHockAngle: Double?,
    val kneeFetlockAngle: Double?,
    val hockFetlockAngle: Double?,
    val kneeFetlockInsideAngle: Double?,
    val hockFetlockInsideAngle: Double?,
    val neckAngle: Double?,
    val withersTailAngle: Double?,
    val withersCroupAngle: Double?,
    val jowlAngle: Double?,
    val kneeBendAngle: Double?,
    val hockBendAngle: Double?,
)
