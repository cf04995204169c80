/*
 * Converts an angle from degrees to radians using single-precision pi.
 */
package com.eldario.app.ml.math

private const val PI_FLOAT = Math.PI.toFloat()
fun deg2rad(degrees: Float): Float = degrees * PI_FLOAT / 180
