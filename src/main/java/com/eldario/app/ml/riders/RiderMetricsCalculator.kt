/*
 * Turns per-frame joint-angle series into 0–1 rider scores, and classifies which way the rider
 * faces from four torso keypoints. For scoring, getTimeWindows fills unmeasured frames, smooths
 * the reference series, finds its peaks and turns them into stride boundaries. getRange then cuts
 * another series at those boundaries and reduces each stride to its minimum and maximum. It
 * returns median swing, median drift of stride midpoints and the spread of the extremes. The
 * public scores combine those figures linearly, round to four decimals and clamp to [0, 1]; any
 * stage lacking enough data yields null, which the public methods pass on.
 */
package com.eldario.app.ml.riders

import com.eldario.app.ml.math.SavitzkyGolayFilter
import com.eldario.app.ml.math.medianInSortedArray
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

object RiderMetricsCalculator {
    /**
     * Needs at least four peaks, so at least three boundaries; findPeaks throws
     * IllegalArgumentException when the smoothed series and timestamps differ in length or have
     * fewer than three entries.
     */
    private fun getTimeWindows(referenceMetric: List<Int>, timestamps: List<Double>): List<Int>? {
        val interpolatedData = interpolateOverBadAngles(referenceMetric) ?: return null
        val smoothedData = SavitzkyGolayFilter.apply(interpolatedData.map { it.toDouble() }, 5, 2)
        val peaks = findPeaks(smoothedData, timestamps, 1.0 / 3.0)

        if (peaks.count() < 4) {
            return null
        }

        val timeWindows = mutableListOf<Int>()

        for (i in 0 until peaks.count() - 1) {
            // Window boundary placed 1/4 of the way between two consecutive peaks
            val stridePhaseDuration = (peaks[i + 1] - peaks[i]) * 0.25
            // Each pair of consecutive peaks gives one boundary, so n peaks give n-1; peaks at
            // frames 10 and 30 give a boundary at 10 + 20 × 0.25 = 15.
            timeWindows.add(
                (peaks[i].toDouble() + stridePhaseDuration).roundToInt()
            )
        }

        return timeWindows
    }

    /**
     * Forward-fills badAngle frames with the last measured value, and leading bad frames take the
     * first measured one: [999, 5, 999, 7] becomes [5, 5, 5, 7]; an empty or all-bad list gives
     * null.
     */
    private fun interpolateOverBadAngles(array: List<Int>): MutableList<Int>? {
        // Find the first non `badAngle` value
        var lastGoodValue = array.firstOrNull { it != badAngle } ?: return null

        val result = array.toMutableList()
        for (i in result.indices) {
            if (result[i] == badAngle) {
                result[i] = lastGoodValue
            } else {
                lastGoodValue = result[i]
            }
        }

        return result
    }

    /**
     * Keeps strict local maxima only, so the end points and flat tops never count; a candidate
     * closer in time than minTimeBetweenPeaks to the last accepted peak is dropped, so the
     * earliest peak of a cluster wins.
     */
    private fun findPeaks(array: List<Double>, timestamps: List<Double>, minTimeBetweenPeaks: Double): List<Int> {
        require(array.count() > 2 && array.count() == timestamps.count()) { "Invalid array or timestamps size" }

        val peaks = mutableListOf<Int>()
        var lastPeakTime: Double? = null

        for (i in 1 until array.count() - 1) {
            if (array[i] > array[i - 1] && array[i] > array[i + 1]) {
                if (lastPeakTime == null || (timestamps[i] - lastPeakTime) >= minTimeBetweenPeaks) {
                    peaks.add(i)
                    lastPeakTime = timestamps[i]
                }
            }
        }

        return peaks
    }

    /**
     * Callers destructure by position, so the order of these fields decides which value each local
     * receives.
     */
    private data class RangeStats(
        val medianMagnitude: Double,
        val medianPeakGradient: Double,
        val peaksMaxStdev: Double,
        val peaksMinStdev: Double,
    )

    /**
     * Each window is the half-open frame range [boundary i, boundary i+1). The bad-angle share is
     * judged on the raw data, while min and max come from the filled copy.
     */
    private fun getRange(peaks: List<Int>, data: List<Int>): RangeStats? {
        val interpolateData = interpolateOverBadAngles(data) ?: return null

        val magnitudes = mutableListOf<Double>()
        val peaksMax = mutableListOf<Double>()
        val peaksMin = mutableListOf<Double>()
        val peaksAvg = mutableListOf<Double>()

        // Find the min, max, and average of each stride
        for (i in peaks.dropLast(1).indices) {
            val rawRangeValues = data.subList(peaks[i], peaks[i+1])

            // ignore empty windows and windows made mostly of bad angles
            val badAnglesCount = rawRangeValues.count { it == badAngle }
            // A window of 10 frames with 7 badAngle entries gives 0.7 and is skipped.
            if (rawRangeValues.isEmpty() || badAnglesCount.toDouble() / rawRangeValues.size >= 0.7) {
                continue
            }

            val rangeValues = interpolateData.subList(peaks[i], peaks[i + 1])

            // The window is non-empty here, so both min and max exist.
            val min = rangeValues.minOrNull()!!
            val max = rangeValues.maxOrNull()!!

            // min + max is an Int and is divided by a Double, so the midpoint keeps its half: 10
            // and 21 give 15.5.
            peaksAvg.add((min + max) / 2.0)
            magnitudes.add((max - min).toDouble())
            peaksMax.add(max.toDouble())
            peaksMin.add(min.toDouble())
        }

        /**
         * Needs at least 8 usable strides; because the divisor counts boundaries, 10 boundaries
         * with 8 usable strides give 0.8 and pass.
         */
        if (magnitudes.count() < 8 || magnitudes.count().toDouble() / peaks.count() < 0.3) {
            return null
        }

        magnitudes.sort()
        val medianMagnitude = medianInSortedArray(magnitudes)!!

        val peakGradients = mutableListOf<Double>()
        /**
         * Skipped windows are not filled in, so these gradients can compare strides that were not
         * adjacent; with at least 8 strides there are at least 7 gradients, so the median below
         * exists.
         */
        for (i in 1 until peaksAvg.count()) {
            peakGradients.add(abs(peaksAvg[i] - peaksAvg[i-1]))
        }

        peakGradients.sort()
        val medianPeakGradient = medianInSortedArray(peakGradients)!!

        val peaksMaxStdev = std(peaksMax)!!
        val peaksMinStdev = std(peaksMin)!!

        return RangeStats(medianMagnitude, medianPeakGradient, peaksMaxStdev, peaksMinStdev)
    }

    /**
     * Sample standard deviation (n - 1 divisor): [1, 3] has mean 2, squared deviations summing to
     * 2, and result √2 ≈ 1.414.
     */
    private fun std(array: List<Double>): Double? {
        if (array.count() <= 1) {
            return null
        }

        val mean = array.sum() / array.count()
        return sqrt((array.map { (it - mean).pow(2) }.sum()) / (array.count() - 1))
    }

    // Marker value for an angle that could not be measured
    private const val badAngle: Int = 999

    /**
     * metric3 is measured by absolute value, and the weights at indices 0 and 5 are both 1.0.
     */
    fun getHandScore(
        referenceMetric: List<Int>,
        metric1: List<Int>,
        metric2: List<Int>,
        metric3: List<Int>,
        metric4: List<Int>,
        metric5: List<Int>,
        timestamps: List<Double>,
        pace: String
    ): Double? {
        val timeWindows = getTimeWindows(referenceMetric, timestamps) ?:return null
        // More than four boundaries means at least six peaks in the reference series.
        if (timeWindows.size <= 4){
            return null
        }

        val (magnitude1, peakGradient1) = getRange(timeWindows, metric1) ?: return null

        val (magnitude2, _, peaksStdev2) = getRange(timeWindows, metric2) ?: return null

        val (magnitude3, _, peaksStdev3) = getRange(timeWindows, metric3.map { it.absoluteValue }) ?: return null

        val (magnitude4, peakGradient4) = getRange(timeWindows, metric4) ?: return null

        val (magnitude5, peakGradient5) = getRange(timeWindows, metric5) ?: return null

        val idealCanterHandLength = doubleArrayOf(1.0, 1.0, 0.1, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0)

        val isCanter = pace == "canter"

        // Only the first metric contributes to the score; the others must still yield a valid range
        val score = 1 - (idealCanterHandLength[0] * magnitude1 + idealCanterHandLength[5] * peakGradient1 - (if (isCanter) 32.0 else 24.0)) / 60.0

        return score.roundedTo(4).coerceIn(0.0, 1.0)
    }

    /**
     * Sums all four stride statistics; any of gradient or the two spreads above 9 rejects the
     * clip.
     */
    fun getLowerLegScore(
        referenceMetric: List<Int>,
        metric: List<Int>,
        timestamps: List<Double>,
        pace: String
    ): Double? {
        val timeWindows = getTimeWindows(referenceMetric, timestamps) ?: return null
        if (timeWindows.size <= 4){
            return null
        }

        val (magnitude, peakGradient, peaksStdevMax, peaksStdevMin) = getRange(timeWindows, metric) ?: return null

        // Super-high points should be ignored
        if (peakGradient > 9.0 || peaksStdevMax > 9.0 || peaksStdevMin > 9.0) {
            return null
        }

        val actualValue = magnitude + peakGradient + peaksStdevMax + peaksStdevMin
        val idealValue = if (pace == "trot") actualValue - 10.0 else actualValue - 10.0
        // A sum of 30 scores 1 − 20/50 = 0.6 at trot and 1 − 20/40 = 0.5 otherwise.
        val score = 1 - idealValue / if (pace == "trot") 50.0 else 40.0

        return score.roundedTo(4).coerceIn(0.0, 1.0)
    }

    // ----------------------- Orientation classification ------------------------

    fun getOrientation(rider: RiderBody): RiderOrientation? {
        val leftShoulder = rider[RiderBodyPart.LEFT_SHOULDER]
        val rightShoulder = rider[RiderBodyPart.RIGHT_SHOULDER]
        val leftHip = rider[RiderBodyPart.LEFT_HIP]
        val rightHip = rider[RiderBodyPart.RIGHT_HIP]

        val shoulderCenterX = (leftShoulder.x + rightShoulder.x) * 0.5
        val shoulderCenterY = (leftShoulder.y + rightShoulder.y) * 0.5
        val hipCenterX = (leftHip.x + rightHip.x) * 0.5
        val hipCenterY = (leftHip.y + rightHip.y) * 0.5

        // Check FRONT/BACK orientation - when left and right are placed side by side
        val shoulderWidthX = rightShoulder.x - leftShoulder.x
        val shoulderWidthY = rightShoulder.y - leftShoulder.y
        val hipWidthX = rightHip.x - leftHip.x
        val hipWidthY = rightHip.y - leftHip.y
        val torsoLengthX = shoulderCenterX - hipCenterX
        val torsoLengthY = shoulderCenterY - hipCenterY

        // These sum the x of the left keypoints and of the right keypoints, so the comparison
        // below asks which side sits further right in the image.
        val shoulderVert = leftShoulder.x + leftHip.x
        val hipVert = rightShoulder.x + rightHip.x

        val rightLeftShoulderWidth = sqrt(shoulderWidthX * shoulderWidthX + shoulderWidthY * shoulderWidthY)
        val rightLeftHipWidth = sqrt(hipWidthX * hipWidthX + hipWidthY * hipWidthY)
        val torsoLength = sqrt(torsoLengthX * torsoLengthX + torsoLengthY * torsoLengthY)

        // Ratio of torso width to the length
        val shoulderRatio = rightLeftShoulderWidth / torsoLength
        // A zero torso length gives an infinite or NaN ratio; NaN fails every comparison below, so
        // that case returns null.
        val hipRatio = rightLeftHipWidth / torsoLength

        // Front/back is tested first. A facing is returned only when both ratios exceed 0.30 or
        // both are below 0.59, so shoulder 0.2 with hip 0.7 returns null.
        if (shoulderRatio > 0.30 && hipRatio > 0.30) {
            // Left side of the body further right in the image than the right side means facing front
            return if (shoulderVert > hipVert) {
                RiderOrientation.FRONT
            } else {
                RiderOrientation.BACK
            }
        }

        // Checking LEFT/RIGHT orientation
        if (shoulderRatio < 0.59 && hipRatio < 0.59) {
            // The side with the higher total detection score is taken as the visible side
            var leftSum = 0.0f
            for (part in RiderBodyPart.leftBodyParts) {
                leftSum += rider.getScore(part)
            }
            var rightSum = 0.0f
            for (part in RiderBodyPart.rightBodyParts) {
                rightSum += rider.getScore(part)
            }

            // Equal sums resolve to RIGHT.
            return if (leftSum > rightSum) {
                RiderOrientation.LEFT
            } else {
                RiderOrientation.RIGHT
            }
        }

        return null
    }

    /**
     * Rounds half up at the given decimal place: 0.666666 with 4 places becomes 6666.66, then
     * 6667, then 0.6667.
     */
    private fun Double.roundedTo(decimalPlaces: Int): Double {
        val multiplier = 10.0.pow(decimalPlaces.toDouble())
        return (this * multiplier).roundToLong() / multiplier
    }


}
