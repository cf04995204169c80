/*
 * Runs the horse and rider pose estimators on scenes drawn by Scenes. Each estimated keypoint must
 * land within 3 px of its drawn marker, and the scores must respond to which markers are present.
 */
package com.eldario.app

import android.graphics.PointF
import com.eldario.app.ml.horses.HorseBodyPart
import com.eldario.app.ml.horses.HorsePoseEstimator
import com.eldario.app.ml.riders.RiderBodyPart
import com.eldario.app.ml.riders.RiderPoseEstimator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PoseEstimatorTest {
    private fun assertNear(expected: PointF, actual: PointF?, what: String) {
        // The bounds are inclusive, ±3 px on each axis, and a null point fails the check.
        assertTrue("$what at $actual, drawn at $expected", actual != null && actual.x in expected.x - 3..expected.x + 3 && actual.y in expected.y - 3..expected.y + 3)
    }

    @Test
    fun horseEstimatorFindsTheDrawnPartsAndScoresOnEyeNoseAndWithers() {
        val estimator = HorsePoseEstimator.create(RuntimeEnvironment.getApplication())
        val pose = Scenes.horse(3)
        val horse = estimator.estimateHorsePose(Scenes.draw(pose, Scenes.horseColors, 5f))
        // getValue throws if a part is missing from the pose, so every HorseBodyPart must have a
        // drawn marker.
        for (part in HorseBodyPart.entries) assertNear(pose.getValue(part.name), horse[part], part.name)
        assertTrue(horse.totalScore > 0.4f)

        // Removing the eye, nose and withers markers drops the total score below 0.4, the same
        // threshold the full drawing exceeds.
        val headless = estimator.estimateHorsePose(Scenes.draw(pose - setOf("EYE", "NOSE", "WITHERS"), Scenes.horseColors, 5f))
        assertTrue(headless.totalScore < 0.4f)
        estimator.close()
    }

    @Test
    fun riderEstimatorGivesTheDrawnPointsInBitmapPixelsAndTheirScores() {
        val estimator = RiderPoseEstimator.create(RuntimeEnvironment.getApplication())
        val pose = Scenes.rider(0)
        val rider = estimator.estimateSinglePose(Scenes.draw(pose, Scenes.riderColors, 8f))
        for (part in RiderBodyPart.entries) {
            val drawn = pose[part.name]
            if (drawn != null) assertNear(drawn, rider[part], part.name)
            // Each drawn part must score exactly 1 and each undrawn part exactly 0.
            assertEquals(part.name, if (drawn != null) 1f else 0f, rider.getScore(part))
        }
        // rider(0) draws 11 of the 17 parts, so the total score must equal 11/17 ≈ 0.647, the mean
        // of the part scores.
        assertEquals(pose.size / 17f, rider.totalScore, 1e-6f)

        assertEquals(0f, estimator.estimateSinglePose(Scenes.draw(emptyMap(), Scenes.riderColors, 8f)).totalScore)
        estimator.close()
    }
}
