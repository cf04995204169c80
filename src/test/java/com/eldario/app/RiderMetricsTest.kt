/*
 * Checks the rider metric code on poses built straight from point maps rather than from an
 * estimator. It covers orientation from torso widths and side scores, hand and leg scores that
 * return null without a measured reference or enough strides, and averaging in the aggregator
 * where 999 means unmeasured. It also checks the display's colour band for the upper-arm angle.
 */
package com.eldario.app

import android.graphics.Bitmap
import android.graphics.PointF
import com.eldario.app.ml.CameraFrameTimestamp
import com.eldario.app.ml.riders.RiderBody
import com.eldario.app.ml.riders.RiderBodyPart
import com.eldario.app.ml.riders.RiderDisplayUtils
import com.eldario.app.ml.riders.RiderMetricsAggregator
import com.eldario.app.ml.riders.RiderMetricsCalculator
import com.eldario.app.ml.riders.RiderOrientation
import com.eldario.app.ml.riders.VideoColorCodingMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RiderMetricsTest {
    /**
     * Builds a full body. Undrawn parts sit at the origin with score 0, and drawn parts score 1
     * unless the scores map overrides them.
     */
    private fun rider(pose: Map<String, PointF>, scores: Map<String, Float> = emptyMap()) = RiderBody(
        RiderBodyPart.entries.map { pose[it.name] ?: PointF(0f, 0f) },
        RiderBodyPart.entries.map { scores[it.name] ?: if (it.name in pose) 1f else 0f },
        1f,
    )

    /**
     * A front view: shoulders 100 px apart and hips 80 px apart, with the left side at the larger
     * x.
     */
    private val front = mapOf(
        "LEFT_SHOULDER" to PointF(300f, 200f), "RIGHT_SHOULDER" to PointF(200f, 200f),
        "LEFT_HIP" to PointF(290f, 360f), "RIGHT_HIP" to PointF(210f, 360f),
    )

    @Test
    fun orientationComesFromTorsoWidthAndTheBetterScoredSide() {
        assertEquals(RiderOrientation.LEFT, RiderMetricsCalculator.getOrientation(rider(Scenes.rider(0))))
        // Swapping LEFT and RIGHT through the temporary "X" moves the visible, better-scored side
        // to the right.
        val sideSeenFromTheRight = rider(Scenes.rider(0).mapKeys { (name, _) -> name.replace("LEFT", "X").replace("RIGHT", "LEFT").replace("X", "RIGHT") })
        assertEquals(RiderOrientation.RIGHT, RiderMetricsCalculator.getOrientation(sideSeenFromTheRight))
        assertEquals(RiderOrientation.FRONT, RiderMetricsCalculator.getOrientation(rider(front)))
        // Mirrors every x across 250, so the left shoulder moves to 200 and the right to 300,
        // reversing the sides as seen from behind.
        val back = front.mapValues { (name, point) -> if (name.startsWith("LEFT")) PointF(500f - point.x, point.y) else PointF(500f - point.x, point.y) }
        assertEquals(RiderOrientation.BACK, RiderMetricsCalculator.getOrientation(rider(back)))
        val broadShouldersNarrowHips = front + ("LEFT_SHOULDER" to PointF(400f, 200f)) + ("LEFT_HIP" to PointF(230f, 360f))
        // Moving the left shoulder to 400 widens the shoulders to 200 px while the hips narrow to
        // 20 px, and no orientation is returned.
        assertNull(RiderMetricsCalculator.getOrientation(rider(broadShouldersNarrowHips)))
    }

    @Test
    fun handAndLegScoresNeedAMeasuredReferenceAndEnoughStrides() {
        // 60 frames at 30 per second span 2 s. An all-999 reference yields null, and so do three
        // peaks (at 10, 30 and 50), which are too few strides.
        val timestamps = List(60) { it / 30.0 }
        val unmeasured = List(60) { 999 }
        val steady = List(60) { 10 }
        assertNull(RiderMetricsCalculator.getHandScore(unmeasured, steady, steady, steady, steady, steady, timestamps, "trot"))
        assertNull(RiderMetricsCalculator.getLowerLegScore(unmeasured, steady, timestamps, "walk"))
        val threePeaks = List(60) { if (it % 20 == 10) 30 else 10 }
        assertNull(RiderMetricsCalculator.getHandScore(threePeaks, steady, steady, steady, steady, steady, timestamps, "canter"))
        assertNull(RiderMetricsCalculator.getLowerLegScore(threePeaks, steady, timestamps, "trot"))
    }

    @Test
    fun aggregatorSkips999AndReportsAveragesFrom50Frames() {
        val aggregator = RiderMetricsAggregator()
        val body = rider(Scenes.rider(0))
        // Fills only index 0 (upperArmPoseL) of the 23 metrics and sets the rest to 999. Frames
        // are 33 ms apart.
        fun frame(i: Int, upperArm: Int) = aggregator.processMetrics(IntArray(23) { if (it == 0) upperArm else 999 }, body, CameraFrameTimestamp(i * 33_000_000L))
        for (i in 0 until 49) frame(i, 10)
        // 999 is skipped, so after this frame there are still only 49 valid values and the average
        // is withheld as 999.
        frame(49, 999)
        assertEquals(999, aggregator.getCollectedMetrics().getInt("upperArmPoseL"))
        frame(50, 16)
        val metrics = aggregator.getCollectedMetrics()
        // The 50th valid value is 16: (49 × 10 + 16) / 50 = 10.12, which reports as 10.
        assertEquals(10, metrics.getInt("upperArmPoseL"))
        assertEquals(999, metrics.getInt("shoulderDrop"))
    }

    @Test
    fun leftSideRecordingScoresTheLeftCanterHandByTheLeftUpperBodyPitch() {
        val aggregator = RiderMetricsAggregator()
        val body = rider(Scenes.rider(0))
        for (i in 0 until 300) {
            // Index 2 oscillates at 10 ± 8 with a 24-frame period, indices 0 and 1 stay at 10, and
            // the rest are 999. 300 frames at 30 per second give 10 s.
            val pitch = (10 + 8 * Math.sin(2 * Math.PI * i / 24)).toInt()
            aggregator.processMetrics(IntArray(23) { if (it == 2) pitch else if (it < 2) 10 else 999 }, body, CameraFrameTimestamp(i * 33_333_333L))
        }
        val metrics = aggregator.getCollectedMetrics()
        assertEquals(true, metrics.hasKey("handMoveCanterL"))
        assertEquals(false, metrics.hasKey("handMoveCanterR"))
    }

    @Test
    fun displayColoursTheUpperArmByItsAngleBandAndMarksALevelBoneBad() {
        val utils = RiderDisplayUtils()
        val background = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        // Each helper call draws the pose with the left elbow moved and samples the bone's
        // midpoint from the shoulder at (250, 200). The nearest band wins by the summed difference
        // of the blue, green and red bytes.
        val bands = mapOf(0x01FFB7 to "perfect", 0xFFCA61 to "good", 0xFF4C3E to "bad")
        fun upperArmColour(elbow: PointF): String {
            val pose = Scenes.rider(0) + ("LEFT_ELBOW" to elbow)
            val drawn = utils.drawBodyKeypoints(background, rider(pose), VideoColorCodingMode.PART_DRESSAGE, 0)
            val pixel = drawn.getPixel(((250 + elbow.x) / 2).toInt(), ((200 + elbow.y) / 2).toInt())
            return bands.minBy { (colour, _) -> (0..16 step 8).sumOf { Math.abs((colour shr it and 0xFF) - (pixel shr it and 0xFF)) } }.value
        }
        // The elbow at (220, 280) gives atan(30/80) ≈ 20.6, stored as 21.
        assertEquals("perfect", upperArmColour(PointF(220f, 280f)))
        assertEquals(21, utils.angle[0])
        assertEquals("good", upperArmColour(PointF(254f, 280f)))
        // The elbow at (254, 280) leans the other way: atan(4/80) ≈ 2.9, stored as -3.
        assertEquals(-3, utils.angle[0])
        // The elbow at (150, 220) gives atan(100/20) ≈ 79, which falls in the bad band.
        assertEquals("bad", upperArmColour(PointF(150f, 220f)))
        assertEquals("bad", upperArmColour(PointF(180f, 200f)))
        // A level bone, with the elbow at the shoulder's height, stores 999 and is still drawn in
        // the bad colour.
        assertEquals(999, utils.angle[0])
    }
}
