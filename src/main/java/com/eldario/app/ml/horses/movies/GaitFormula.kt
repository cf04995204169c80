/*
 * Builds time-driven curves: each GaitFormula holds a function from seconds to a Float, and
 * getValue simply evaluates it. The companion factories turn a period in seconds (phaseBase), a
 * peak, a trough and a phase offset into such a function. constant ignores time, sym is a plain
 * sine, abs is a rectified sine, and the three shoulder variants bend a sine by feeding an inner
 * sine into its phase. Every time-dependent result stays between trough and peak and repeats every
 * phaseBase seconds.
 */
package com.eldario.app.ml.horses.movies

import kotlin.math.PI
import kotlin.math.sin

class GaitFormula(private val formula: (Double) -> Float)
{
    fun getValue(timeSeconds: Double): Float = formula.invoke(timeSeconds)

    companion object
    {
        fun constant(value: Double): GaitFormula
        {
            // Converted once here, so the returned lambda captures a Float and does no conversion
            // per call.
            val floatValue = value.toFloat()
            return GaitFormula({ floatValue })
        }

        // Sine wave skewed by an inner sine shifted back by PI / 8; a larger factor means less skew.
        fun lowShoulder(phaseBase: Double, peak: Double, trough: Double, offsetPhase: Double,
                        shoulderWidth: Double): GaitFormula
        {
            // Radians per second for a period of phaseBase seconds; phaseBase 2.0 gives PI per
            // second. A phaseBase of 0 makes this infinite and every value NaN.
            val angularFrequency = 1 / phaseBase * 2 * PI
            // Half the swing around midPoint. Peak 45 and trough -29 give amplitude 37 and
            // midPoint 8, so values stay in [-29, 45].
            val amplitude = (peak - trough) / 2
            val midPoint = (peak + trough) / 2

            return GaitFormula({
                                   (midPoint + amplitude * sin(angularFrequency * it + offsetPhase + sin(angularFrequency * it + offsetPhase - PI / 8) /
                                                shoulderWidth)).toFloat()
                               })
        }

        // Sine wave skewed by an inner sine shifted forward by PI / 8; a larger factor means less skew.
        fun highShoulder(phaseBase: Double, peak: Double, trough: Double, offsetPhase: Double,
                         shoulderWidth: Double): GaitFormula
        {
            val angularFrequency = 1 / phaseBase * 2 * PI
            val amplitude = (peak - trough) / 2
            val midPoint = (peak + trough) / 2

            return GaitFormula({
                                   (midPoint + amplitude * sin(angularFrequency * it + offsetPhase + sin(angularFrequency * it + offsetPhase + PI / 8) /
                                                shoulderWidth)).toFloat()
                               })
        }

        // Sine wave skewed by an inner sine shifted back by PI / 12; a larger factor means less skew.
        fun midShoulder(phaseBase: Double, peak: Double, trough: Double, offsetPhase: Double,
                        shoulderWidth: Double): GaitFormula
        {
            val angularFrequency = 1 / phaseBase * 2 * PI
            val amplitude = (peak - trough) / 2
            val midPoint = (peak + trough) / 2

            return GaitFormula({
                                   (midPoint + amplitude * sin(angularFrequency * it + offsetPhase + sin(angularFrequency * it + offsetPhase - PI / 12) /
                                                shoulderWidth)).toFloat()
                               })
        }


        fun sym(phaseBase: Double, peak: Double, trough: Double, offsetPhase: Double): GaitFormula
        {
            // There is no inner sine, so the wave is symmetric; at t = 0 with offset 0 the value
            // is midPoint.
            val halfRange = (peak - trough) / 2
            val angularFrequency = 1 / phaseBase * 2 * PI
            val midPoint = (peak + trough) / 2
            return GaitFormula({
                                   (halfRange * sin(angularFrequency * it + offsetPhase) + midPoint).toFloat()
                               })
        }

        fun abs(phaseBase: Double, peak: Double, trough: Double, offsetPhase: Double): GaitFormula
        {
            // The argument below is halved because |sin| repeats every PI, which restores a period
            // of phaseBase seconds. Each period rises from trough to peak and back once; for
            // example, peak 63, trough -56 and offset 0 start at -56.
            val angularFrequency = 1 / phaseBase * 2 * PI
            return GaitFormula({
                                   (trough + (peak - trough) *
                                           kotlin.math.abs(sin(angularFrequency * it / 2 + offsetPhase))).toFloat()
                               })
        }
    }
}
