/*
 * Accumulates per-frame rider pose metrics over one recording and turns them into a single summary
 * map. processMetrics is called once per frame. It feeds 21 precomputed values into running
 * averages and keeps some of them as per-frame lists. For a rider seen from the left or right, it
 * also derives knee-to-wrist and knee-to-ankle angles and distances from the body joints. Every
 * list grows by one entry per frame, in step with a timestamp list measured from the first frame,
 * and 999 marks a missing value throughout. getCollectedMetrics then reads the averages and passes
 * the aligned lists to RiderMetricsCalculator for hand and lower-leg scores.
 */
package com.eldario.app.ml.riders

import android.graphics.PointF
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.eldario.app.ml.CameraFrameTimestamp
import kotlin.math.atan
import kotlin.math.roundToInt

/**
 * No state is ever cleared, so one instance covers one recording. getCollectedMetrics only reads
 * the state, so it can be called at any point, and more than once.
 */
class RiderMetricsAggregator {
    // This is for the first time recording so that metrics can be normalised to time.
    private var firstFrameTime: CameraFrameTimestamp? = null

    // These are number-only metrics which are simply averaged over the frame data points.
    private val shoulderDropAvg = MetricIncrementalAverager()
    private val upperBodyTiltAvg = MetricIncrementalAverager()
    private val hipDropAvg = MetricIncrementalAverager()
    private val headTiltAvg = MetricIncrementalAverager()
    private val elbowDropAvg = MetricIncrementalAverager()
    private val kneeDropAvg = MetricIncrementalAverager()
    private val ankleDropAvg = MetricIncrementalAverager()
    private val upperBodyPitchLAvg = MetricIncrementalAverager()
    private val upperBodyPitchRAvg = MetricIncrementalAverager()
    private val headPitchLAvg = MetricIncrementalAverager()
    private val upperArmPoseLAvg = MetricIncrementalAverager()
    private val foreArmPoseLAvg = MetricIncrementalAverager()
    private val upperLegLAvg = MetricIncrementalAverager()
    private val kneeAngLAvg = MetricIncrementalAverager()
    private val lowerLegLAvg = MetricIncrementalAverager()
    private val headPitchRAvg = MetricIncrementalAverager()
    private val upperArmPoseRAvg = MetricIncrementalAverager()
    private val foreArmPoseRAvg = MetricIncrementalAverager()
    private val upperLegRAvg = MetricIncrementalAverager()
    private val kneeAngRAvg = MetricIncrementalAverager()
    private val lowerLegRAvg = MetricIncrementalAverager()

    // These are lists of each frame data point for certain metrics, so that more complex score-based calculations can be done upon them.
    private val metricsTimestampsInSeconds = mutableListOf<Double>()
    /**
     * Each processMetrics call appends exactly one entry to every list, 999 included. Index i in
     * any list therefore refers to the frame whose time is metricsTimestampsInSeconds[i]; skipping
     * an add for a missing value would break that alignment.
     */
    private val upperBodyPitchLMetrics = mutableListOf<Int>()
    private val upperBodyPitchRMetrics = mutableListOf<Int>()
    private val upperArmPoseLMetrics = mutableListOf<Int>()
    private val foreArmPoseLMetrics = mutableListOf<Int>()
    private val upperLegLMetrics = mutableListOf<Int>()
    private val upperArmPoseRMetrics = mutableListOf<Int>()
    private val foreArmPoseRMetrics = mutableListOf<Int>()
    private val upperLegRMetrics = mutableListOf<Int>()
    /**
     * These eight lists are filled only from the side-view branch of processMetrics. The side
     * opposite the detected orientation always receives 999.
     */
    private val kneeAnkleLMetrics = mutableListOf<Int>()
    private val kneeAnkleRMetrics = mutableListOf<Int>()
    private val kneeWristLMetrics = mutableListOf<Int>()
    private val kneeWristRMetrics = mutableListOf<Int>()
    private val kneeWristXDistanceLMetrics = mutableListOf<Int>()
    private val kneeWristXDistanceRMetrics = mutableListOf<Int>()
    private val kneeWristYDistanceLMetrics = mutableListOf<Int>()
    private val kneeWristYDistanceRMetrics = mutableListOf<Int>()

    /**
     * Processes the metrics and stores them in the appropriate buckets, for either averaging or as frame data to be processed later.
     * @param allMetrics The array of metrics for the frame.
     * @param rider The `RiderBody` for the frame.
     * @param frameTime The `CameraFrameTimestamp` for the frame.
     **/
    fun processMetrics(allMetrics: IntArray, rider: RiderBody, frameTime: CameraFrameTimestamp) {
        // The first call stores its own timestamp as the start, and every later frame is timed
        // against that same start.
        val startTime = firstFrameTime ?: frameTime.also { firstFrameTime = it }
        val secondsSinceStart = frameTime.getSecondsSince(startTime)
        metricsTimestampsInSeconds.add(secondsSinceStart)

        // allMetrics must hold at least 21 values, indices 0 to 20, in this fixed order: left-side
        // values at 0 to 5, right-side at 6 to 11, whole-body values after that. The lists take
        // the raw value, 999 included, while the averagers drop 999.
        upperArmPoseLMetrics.add(allMetrics[0])
        upperArmPoseLAvg.tryAdd(allMetrics[0])
        foreArmPoseLMetrics.add(allMetrics[1])
        foreArmPoseLAvg.tryAdd(allMetrics[1])
        upperBodyPitchLMetrics.add(allMetrics[2])
        upperBodyPitchLAvg.tryAdd(allMetrics[2])
        upperLegLMetrics.add(allMetrics[3])
        upperLegLAvg.tryAdd(allMetrics[3])
        // Lower leg and head pitch are only averaged; no per-frame list is kept for them.
        lowerLegLAvg.tryAdd(allMetrics[4])
        headPitchLAvg.tryAdd(allMetrics[5])
        upperArmPoseRMetrics.add(allMetrics[6])
        upperArmPoseRAvg.tryAdd(allMetrics[6])
        foreArmPoseRMetrics.add(allMetrics[7])
        foreArmPoseRAvg.tryAdd(allMetrics[7])
        upperBodyPitchRMetrics.add(allMetrics[8])
        upperBodyPitchRAvg.tryAdd(allMetrics[8])
        upperLegRMetrics.add(allMetrics[9])
        upperLegRAvg.tryAdd(allMetrics[9])
        lowerLegRAvg.tryAdd(allMetrics[10])
        headPitchRAvg.tryAdd(allMetrics[11])
        shoulderDropAvg.tryAdd(allMetrics[12])
        hipDropAvg.tryAdd(allMetrics[13])
        elbowDropAvg.tryAdd(allMetrics[14])
        kneeDropAvg.tryAdd(allMetrics[15])
        ankleDropAvg.tryAdd(allMetrics[16])
        headTiltAvg.tryAdd(allMetrics[17])
        upperBodyTiltAvg.tryAdd(allMetrics[18])
        kneeAngLAvg.tryAdd(allMetrics[19])
        kneeAngRAvg.tryAdd(allMetrics[20])

        // If the orientation is null or not LEFT/RIGHT, all eight values below stay null and end
        // up stored as 999.
        val orientation = RiderMetricsCalculator.getOrientation(rider)

        var kneeWristL: Float? = null
        var kneeWristR: Float? = null
        var kneeWristXDistanceL: Float? = null
        var kneeWristXDistanceR: Float? = null
        var kneeWristYDistanceL: Float? = null
        var kneeWristYDistanceR: Float? = null
        var kneeAnkleL: Float? = null
        var kneeAnkleR: Float? = null
        if (orientation != null && orientation.isLeftOrRight()) {
            // Get relevant joints.
            val knee = if (orientation == RiderOrientation.LEFT) RiderBodyPart.LEFT_KNEE else RiderBodyPart.RIGHT_KNEE
            val ankle = if (orientation == RiderOrientation.LEFT) RiderBodyPart.LEFT_ANKLE else RiderBodyPart.RIGHT_ANKLE
            val wrist = if (orientation == RiderOrientation.LEFT) RiderBodyPart.LEFT_WRIST else RiderBodyPart.RIGHT_WRIST
            val hip = if (orientation == RiderOrientation.LEFT) RiderBodyPart.LEFT_HIP else RiderBodyPart.RIGHT_HIP
            val shoulder = if (orientation == RiderOrientation.LEFT) RiderBodyPart.LEFT_SHOULDER else RiderBodyPart.RIGHT_SHOULDER

            // Get the body deltas
            val mult = if (orientation == RiderOrientation.LEFT) -1f else 1f
            val hipPoint = rider.get(hip)
            val shoulderPoint = rider.get(shoulder)
            // The vector is the hip point minus the shoulder point. Its length is the body length,
            // which scales the knee-wrist distances and bounds the knee-ankle check.
            val hipToShoulder = PointF(hipPoint.x, hipPoint.y).apply { offset(-shoulderPoint.x, -shoulderPoint.y) }
            val bodyLength = hipToShoulder.length()

            // Kneecap -> wrist, distances scaled by the body length
            if (rider.getY(knee) > rider.getY(hip) && rider.getScore(knee) > 0.15 && rider.getScore(wrist) > 0.15) {
                val wristPoint = rider.get(wrist)
                val kneePoint = rider.get(knee)
                val kneeToWrist = PointF(wristPoint.x, wristPoint.y).apply { offset(-kneePoint.x, -kneePoint.y) }
                // atan(x / y) gives the vector's angle from the y axis, between -90 and 90
                // degrees. For example, x = 10, y = 10 gives 45, and x = 0 gives 0. A y of 0 makes
                // x / y infinite, which gives plus or minus 90.
                val deg = rad2deg(atan((kneeToWrist.x / kneeToWrist.y).toDouble()).toFloat())
                // Distances become fractions of the body length: with bodyLength 100 and an offset
                // of (50, 120), this gives (0.5, 1.2).
                val scaled = PointF(kneeToWrist.x / bodyLength, kneeToWrist.y / bodyLength)
                if (orientation == RiderOrientation.LEFT) {
                    kneeWristXDistanceL = scaled.x
                    kneeWristYDistanceL = scaled.y
                    kneeWristL = deg * mult
                } else {
                    kneeWristXDistanceR = scaled.x
                    kneeWristYDistanceR = scaled.y
                    kneeWristR = deg * mult
                }
            }

            // Kneecap -> ankle
            val kneePoint = rider.get(knee)
            // Despite its name, this vector is the ankle minus the knee, pointing from knee to
            // ankle.
            val ankleToKnee = rider.get(ankle).let { PointF(it.x, it.y) }
                .apply { offset(-kneePoint.x, -kneePoint.y) }
            // The value is rejected when the knee-ankle distance is at least twice the body
            // length, or when either score is 0.2 or below. With bodyLength 100, a 210-long vector
            // is dropped.
            if (ankleToKnee.length() < bodyLength * 2.0 && rider.getScore(knee) > 0.2 && rider.getScore(ankle) > 0.2) {
                val deg = rad2deg(atan((ankleToKnee.x / ankleToKnee.y).toDouble()).toFloat())
                if (orientation == RiderOrientation.LEFT) {
                    kneeAnkleL = deg * mult
                } else {
                    kneeAnkleR = deg * mult
                }
            }
        }

        // Null means the value was not computed this frame. Storing 999 keeps each list one entry
        // per frame, and it is the same sentinel the averagers skip. Rounding also applies to the
        // scaled distances, so 0.5 becomes 1 and 1.2 becomes 1.
        kneeAnkleLMetrics.add(kneeAnkleL?.roundToInt() ?: 999)
        kneeAnkleRMetrics.add(kneeAnkleR?.roundToInt() ?: 999)
        kneeWristLMetrics.add(kneeWristL?.roundToInt() ?: 999)
        kneeWristRMetrics.add(kneeWristR?.roundToInt() ?: 999)
        kneeWristXDistanceLMetrics.add(kneeWristXDistanceL?.roundToInt() ?: 999)
        kneeWristXDistanceRMetrics.add(kneeWristXDistanceR?.roundToInt() ?: 999)
        kneeWristYDistanceLMetrics.add(kneeWristYDistanceL?.roundToInt() ?: 999)
        kneeWristYDistanceRMetrics.add(kneeWristYDistanceR?.roundToInt() ?: 999)
    }

    /**
     * Gets the collected metrics.
     */
    fun getCollectedMetrics(): WritableMap {
        // The canter hand scores take the upper-body pitch of their own side as the reference, and
        // the trot scores the upper-leg list of their own side.
        val handScoreCanterL = RiderMetricsCalculator.getHandScore(upperBodyPitchLMetrics, kneeWristLMetrics, upperArmPoseLMetrics, foreArmPoseLMetrics, kneeWristXDistanceLMetrics, kneeWristYDistanceLMetrics, metricsTimestampsInSeconds, "canter")
        val handScoreCanterR = RiderMetricsCalculator.getHandScore(upperBodyPitchRMetrics, kneeWristRMetrics, upperArmPoseRMetrics, foreArmPoseRMetrics, kneeWristXDistanceRMetrics, kneeWristYDistanceRMetrics, metricsTimestampsInSeconds, "canter")
        val handScoreTrotL = RiderMetricsCalculator.getHandScore(upperLegLMetrics, kneeWristLMetrics, upperArmPoseLMetrics, foreArmPoseLMetrics, kneeWristXDistanceLMetrics, kneeWristYDistanceLMetrics, metricsTimestampsInSeconds, "trot")
        val handScoreTrotR = RiderMetricsCalculator.getHandScore(upperLegRMetrics, kneeWristRMetrics, upperArmPoseRMetrics, foreArmPoseRMetrics, kneeWristXDistanceRMetrics, kneeWristYDistanceRMetrics, metricsTimestampsInSeconds, "trot")
        val legScoreWalkL = RiderMetricsCalculator.getLowerLegScore(upperBodyPitchLMetrics, kneeAnkleLMetrics, metricsTimestampsInSeconds, "walk")
        val legScoreWalkR = RiderMetricsCalculator.getLowerLegScore(upperBodyPitchRMetrics, kneeAnkleRMetrics, metricsTimestampsInSeconds, "walk")
        val legScoreTrotL = RiderMetricsCalculator.getLowerLegScore(upperLegLMetrics, kneeAnkleLMetrics, metricsTimestampsInSeconds, "trot")
        val legScoreTrotR = RiderMetricsCalculator.getLowerLegScore(upperLegRMetrics, kneeAnkleRMetrics, metricsTimestampsInSeconds, "trot")
        // The canter leg scores reuse the walk results, so legMoveCanterL/R, when present, equal
        // legMoveWalkL/R.
        val legScoreCanterL = legScoreWalkL
        val legScoreCanterR = legScoreWalkR

        val map = Arguments.createMap()

        // Each average reads 999 when fewer than 50 non-999 values were accepted for that metric,
        // so consumers must treat 999 as no data.
        map.putInt("ankleDrop", ankleDropAvg.average)
        map.putInt("elbowDrop", elbowDropAvg.average)
        map.putInt("foreArmPoseL", foreArmPoseLAvg.average)
        map.putInt("foreArmPoseR", foreArmPoseRAvg.average)
        map.putInt("headPitchL", headPitchLAvg.average)
        map.putInt("headPitchR", headPitchRAvg.average)
        map.putInt("headTilt", headTiltAvg.average)
        map.putInt("hipDrop", hipDropAvg.average)
        map.putInt("kneeAngL", kneeAngLAvg.average)
        map.putInt("kneeAngR", kneeAngRAvg.average)
        map.putInt("kneeDrop", kneeDropAvg.average)
        map.putInt("lowerLegL", lowerLegLAvg.average)
        map.putInt("lowerLegR", lowerLegRAvg.average)
        map.putInt("shoulderDrop", shoulderDropAvg.average)
        map.putInt("upperArmPoseL", upperArmPoseLAvg.average)
        map.putInt("upperArmPoseR", upperArmPoseRAvg.average)
        map.putInt("upperBodyPitchL", upperBodyPitchLAvg.average)
        map.putInt("upperBodyPitchR", upperBodyPitchRAvg.average)
        map.putInt("upperBodyTilt", upperBodyTiltAvg.average)
        map.putInt("upperLegL", upperLegLAvg.average)
        map.putInt("upperLegR", upperLegRAvg.average)

        // The score keys are present only when the calculator returned a value; the averages above
        // are always present.
        if (handScoreCanterL != null) map.putDouble("handMoveCanterL", handScoreCanterL)
        if (handScoreCanterR != null) map.putDouble("handMoveCanterR", handScoreCanterR)
        if (handScoreTrotL != null) map.putDouble("handMoveTrotL", handScoreTrotL)
        if (handScoreTrotR != null) map.putDouble("handMoveTrotR", handScoreTrotR)
        if (legScoreWalkL != null) map.putDouble("legMoveWalkL", legScoreWalkL)
        if (legScoreWalkR != null) map.putDouble("legMoveWalkR", legScoreWalkR)
        if (legScoreTrotL != null) map.putDouble("legMoveTrotL", legScoreTrotL)
        if (legScoreTrotR != null) map.putDouble("legMoveTrotR", legScoreTrotR)
        if (legScoreCanterL != null) map.putDouble("legMoveCanterL", legScoreCanterL)
        if (legScoreCanterR != null) map.putDouble("legMoveCanterR", legScoreCanterR)

        return map
    }

    /**
     * Running mean that stores no individual values and ignores the 999 sentinel.
     */
    private class MetricIncrementalAverager {
        private var count = 0.0
        private var m = 0.0

        fun tryAdd(value: Int) {
            if (value == 999) return // Skip garbage values
            // This is an incremental mean: m moves toward the new value by 1/count of the gap. For
            // example, 10 then 20 gives m = 10, then 10 + (20 - 10) / 2 = 15.
            count++
            m += (value - m) / count
        }

        /**
         * The getter returns the rounded mean, or 999 until at least 50 values have been accepted.
         */
        val average: Int get() = if (count < minMetricFrames) 999 else m.roundToInt()

        private companion object {
            private const val minMetricFrames = 50
        }
    }

    /**
     * Converts radians to degrees; for example, π/4 gives 45.
     */
    private fun rad2deg(radians: Float): Float = radians / Math.PI.toFloat() * 180f
}
