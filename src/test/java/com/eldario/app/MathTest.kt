/*
 * Checks three numeric helpers on small hand-built inputs: AMPD peak finding on a sine wave, the
 * median of a sorted list, and Savitzky–Golay smoothing with window 5 and order 2.
 */
package com.eldario.app

import com.eldario.app.ml.math.SavitzkyGolayFilter
import com.eldario.app.ml.math.findPeaksAmpd
import com.eldario.app.ml.math.medianInSortedArray
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MathTest {
    @Test
    fun findPeaksAmpdFindsEachMaximumOfAPeriodicSignal() {
        // A period of 20 samples puts maxima at 5, 25, 45, 65 and 85. A one-sample input has no
        // peaks.
        val signal = List(100) { sin(2 * PI * it / 20) }
        // The first maximum lies closer to the start than the chosen scale, so it is not a peak.
        assertEquals(listOf(25, 45, 65, 85), findPeaksAmpd(signal))
        assertEquals(emptyList<Int>(), findPeaksAmpd(listOf(1.0)))
    }

    @Test
    fun medianInSortedArrayTakesTheMiddleOrTheMeanOfTheTwoMiddles() {
        assertEquals(2.0, medianInSortedArray(listOf(1.0, 2.0, 9.0))!!, 0.0)
        assertEquals(2.5, medianInSortedArray(listOf(1.0, 2.0, 3.0, 4.0))!!, 0.0)
        assertNull(medianInSortedArray(emptyList()))
    }

    @Test
    fun savitzkyGolayKeepsConstantsParabolasAndEndsAndRefusesEvenWindows() {
        // Rounding to nine decimals absorbs floating-point error from the filter coefficients
        // before comparing exactly.
        assertEquals(List(9) { 3.0 }, SavitzkyGolayFilter.apply(List(9) { 3.0 }, 5, 2).map { Math.round(it * 1e9) / 1e9 })
        val spiky = listOf(0.0, 0.0, 0.0, 10.0, 0.0, 0.0, 0.0)
        val smoothed = SavitzkyGolayFilter.apply(spiky, 5, 2)
        // With window 5, the two samples at each end lack a full window and come back unchanged,
        // while the centre spike is lowered.
        assertEquals(spiky.take(2) + spiky.takeLast(2), smoothed.take(2) + smoothed.takeLast(2))
        assertEquals(true, smoothed[3] < 10.0)
        // An even window has no centre sample, and the input is returned as it is.
        assertEquals(spiky, SavitzkyGolayFilter.apply(spiky, 4, 2))
        // A second-order fit keeps a parabola as it is.
        val parabola = List(9) { (it * it).toDouble() }
        assertEquals(parabola, SavitzkyGolayFilter.apply(parabola, 5, 2).map { Math.round(it * 1e9) / 1e9 })
    }
}
