package com.eldario.app

import android.graphics.PointF
import com.eldario.app.ml.BlackdogException
import com.eldario.app.ml.CameraFrameTimestamp
import com.eldario.app.ml.horses.HorseBody
import com.eldario.app.ml.horses.HorseBodyKeypoint
import com.eldario.app.ml.horses.HorseBodyMetrics
import com.eldario.app.ml.horses.HorseBodyPart
import com.eldario.app.ml.horses.HorseMetricsAggregator
import com.eldario.app.ml.horses.HorseMetricsCalculator
import com.eldario.app.ml.horses.HorseRein
import com.eldario.app.ml.horses.ReinMetricsAggregator
import com.eldario.app.ml.horses.ValidOrInvalidMetricsList
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HorseMetricsTest {
    private fun horse(vararg parts: Pair<HorseBodyPart, PointF>) = HorseBody(
        Array(HorseBodyPart.entries.size) { i -> parts.firstOrNull { it.first.rawValue == i }?.let { HorseBodyKeypoint(it.first, it.second, 1f) } },
        1f,
    )

    private fun metrics(rein: HorseRein = HorseRein.LEFT, headAngle: Double? = null, elbowKneeAngle: Double? = null, withersTailAngle: Double? = null) =
        HorseBodyMetrics(rein, headAngle, elbowKneeAngle, null, null, null, null, null, null, withersTailAngle, null, null, null, null)

    private fun frameTime(frame: Int) = CameraFrameTimestamp(frame * 1_000_000_000L / 30)

    @Test
    fun calculatorTakesTheReinFromEyeAndWithersAndDropsWildHeadAngles() {
        val calculator = HorseMetricsCalculator()
        assertNull(calculator.getMetrics(horse(HorseBodyPart.EYE to PointF(10f, 10f))))
        assertEquals(HorseRein.LEFT, calculator.getMetrics(horse(HorseBodyPart.EYE to PointF(10f, 10f), HorseBodyPart.WITHERS to PointF(50f, 20f)))!!.rein)
        assertEquals(HorseRein.RIGHT, calculator.getMetrics(horse(HorseBodyPart.EYE to PointF(50f, 10f), HorseBodyPart.WITHERS to PointF(50f, 20f)))!!.rein)

        val tilted = horse(HorseBodyPart.EYE to PointF(100f, 100f), HorseBodyPart.NOSE to PointF(90f, 110f), HorseBodyPart.WITHERS to PointF(200f, 120f))
        assertEquals(45.0, calculator.getMetrics(tilted)!!.headAngle!!, 1e-9)
        val level = horse(HorseBodyPart.EYE to PointF(100f, 100f), HorseBodyPart.NOSE to PointF(60f, 100f), HorseBodyPart.WITHERS to PointF(200f, 120f))
        assertNull(calculator.getMetrics(level)!!.headAngle)
    }

    @Test
    fun calculatorTurnsNeckAndBackAnglesToTheHorizontalKeepingTheirSign() {
        val calculator = HorseMetricsCalculator()
        val withers = PointF(100f, 100f)
        val up = calculator.getMetrics(horse(HorseBodyPart.EYE to PointF(50f, 50f), HorseBodyPart.WITHERS to withers,
            HorseBodyPart.EAR to PointF(70f, 60f), HorseBodyPart.TAIL to PointF(140f, 130f)))!!
        assertEquals(53.13, up.neckAngle!!, 0.01)
        assertEquals(-36.87, up.withersTailAngle!!, 0.01)
        val down = calculator.getMetrics(horse(HorseBodyPart.EYE to PointF(50f, 50f), HorseBodyPart.WITHERS to withers, HorseBodyPart.EAR to PointF(70f, 140f)))!!
        assertEquals(-53.13, down.neckAngle!!, 0.01)
    }

    @Test
    fun reinAggregatorBucketsTheHeadAtItsThresholdsAndWaitsFor50Values() {
        val aggregator = ReinMetricsAggregator()
        val angles = listOf(-5.1, -5.0, 25.0, 25.1)
        for ((frame, angle) in angles.withIndex()) aggregator.processMetrics(metrics(headAngle = angle, withersTailAngle = angle), frameTime(frame))
        val few = aggregator.getCollectedMetrics()
        assertEquals(1, few.getInt("headBehindFrames"))
        assertEquals(2, few.getInt("headGoodFrames"))
        assertEquals(1, few.getInt("headPokingNoseFrames"))
        assertFalse(few.hasKey("headAvg"))
        // Four values leave none between the two trimmed off each end.
        assertEquals(listOf(true, false, false), listOf("withersTailAvg", "withersTailMin", "withersTailMax").map { few.hasKey(it) })

        for (frame in 4 until 50) aggregator.processMetrics(metrics(headAngle = 10.0), frameTime(frame))
        assertEquals(10.0, aggregator.getCollectedMetrics().getDouble("headAvg"), 1e-9)
    }

    @Test
    fun reinAggregatorKeepsOnlyStridesBetweenTheBounds() {
        fun strideOf(periodFrames: Int) = ReinMetricsAggregator().apply {
            for (frame in 0 until 240) processMetrics(metrics(elbowKneeAngle = 25 * sin(2 * PI * frame / periodFrames)), frameTime(frame))
        }.getCollectedMetrics()
        assertEquals(0.8, strideOf(24).getDouble("strideSeconds"), 0.01)
        assertFalse(strideOf(45).hasKey("strideSeconds"))
        assertFalse(strideOf(9).hasKey("strideSeconds"))
    }

    @Test
    fun metricsOnlyAlignWithAsManyTimestamps() {
        val values = ValidOrInvalidMetricsList(1).apply {
            add(1.0)
            add(null)
        }
        assertEquals(Pair(listOf(1.0), listOf(0.0)), values.getValuesAndTimestampsWhereMetricIsValid(listOf(0.0, 0.1)))
        assertThrows(BlackdogException::class.java) { values.getValuesAndTimestampsWhereMetricIsValid(listOf(0.0)) }
    }

    @Test
    fun horseAggregatorNamesTheReinPast50FramesAndGivesTiesToTheRight() {
        fun reinAfter(left: Int, right: Int) = HorseMetricsAggregator().apply {
            repeat(left) { processMetrics(metrics(HorseRein.LEFT), frameTime(it)) }
            repeat(right) { processMetrics(metrics(HorseRein.RIGHT), frameTime(left + it)) }
            processMetrics(null, frameTime(left + right))
        }.collectedMetrics
        assertNull(reinAfter(50, 10).getString("rein"))
        assertEquals("left", reinAfter(51, 10).getString("rein"))
        val tie = reinAfter(51, 51)
        assertEquals("right", tie.getString("rein"))
        assertEquals(103, tie.getInt("totalFrames"))
        assertEquals(102, tie.getInt("trackedFrames"))
    }
}
