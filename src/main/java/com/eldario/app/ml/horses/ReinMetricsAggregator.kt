/*
 * Accumulates per-frame horse body angles over a recording and reduces them to a map of summary
 * numbers for the React Native side. processMetrics is called once per frame: it appends a
 * relative timestamp and routes each angle into its own collector. getCollectedMetrics is called
 * afterwards and reads all collectors without clearing them. Most angles yield an extension value
 * (the median of peak values), a flexion value (the median of trough values, found by negating the
 * series) and a median. The front elbow/knee and hind stifle/hock series also give stride timing
 * and stride counts, because their collectors keep positions aligned with the timestamps. Any
 * statistic that cannot be computed is left out of the map rather than written as null.
 */
package com.eldario.app.ml.horses

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.eldario.app.ml.BlackdogException
import com.eldario.app.ml.CameraFrameTimestamp
import com.eldario.app.ml.math.findPeaksAmpd
import com.eldario.app.ml.math.medianInSortedArray

internal class ReinMetricsAggregator() {
    /**
     * Frame counters for the three head-position classes; each frame that has a head angle
     * increments exactly one of them.
     */
    private var headBehindFrames: Int = 0
    private var headGoodFrames: Int = 0
    private var headPokingNoseFrames: Int = 0
    private var timestamps: MutableList<Double> = mutableListOf()
    /**
     * 50 is the minimum number of non-null values a collector needs before anything is reported
     * for it; below that, the whole block for that angle is skipped in getCollectedMetrics.
     */
    private var headAngle: ValidMetricsList = ValidMetricsList(50)
    /**
     * Only these two collectors store a NaN placeholder for missing frames, keeping one entry per
     * timestamp so that peak indices can later be mapped to times for stride duration; the
     * ValidMetricsList collectors drop nulls and lose that alignment.
     */
    private var elbowKneeAngle: ValidOrInvalidMetricsList = ValidOrInvalidMetricsList(50)
    private var stifleHockAngle: ValidOrInvalidMetricsList = ValidOrInvalidMetricsList(50)
    private var kneeFetlockAngle: ValidMetricsList = ValidMetricsList(50)
    private var hockFetlockAngle: ValidMetricsList = ValidMetricsList(50)
    private var kneeFetlockInsideAngle: ValidMetricsList = ValidMetricsList(50)
    private var hockFetlockInsideAngle: ValidMetricsList = ValidMetricsList(50)
    private var neckAngle: ValidMetricsList = ValidMetricsList(50)
    /**
     * These two have no minimum count: a median is reported from any number of values, while min
     * and max need at least five.
     */
    private var withersTailAngle: MetricSortedList = MetricSortedList()
    private var withersCroupAngle: ValidMetricsList = ValidMetricsList(50)
    private var jowlAngle: MetricSortedList = MetricSortedList()
    private var kneeBendAngle: ValidMetricsList = ValidMetricsList(50)
    private var hockBendAngle: ValidMetricsList = ValidMetricsList(50)
    /**
     * Set on the first processed frame and never reset, so every later timestamp is measured from
     * that first frame.
     */
    private var baseTimestamp: CameraFrameTimestamp? = null

    /**
     * Counts every processed frame, including frames where all angles were null.
     */
    val framesCount: Int
        get() = timestamps.count()

    fun processMetrics(frameMetrics: HorseBodyMetrics, timestamp: CameraFrameTimestamp) {
        baseTimestamp = baseTimestamp ?: timestamp
        // Appended for every frame before any null check, so timestamps holds exactly one entry
        // per processMetrics call; the NaN padding in the aligned collectors is checked against
        // this count.
        timestamps.add(timestamp.getSecondsSince(baseTimestamp!!))

        frameMetrics.headAngle?.also {
            headAngle.add(it)

            // Values below the behind threshold count as behind and values above the poking-nose
            // threshold count as poking nose; anything between, including a value equal to either
            // threshold, counts as good.
            if (it < HorseTrackingConstants.HEAD_BEHIND_THRESHOLD) {
                headBehindFrames += 1
            } else if (it > HorseTrackingConstants.HEAD_POKING_NOSE_THRESHOLD) {
                headPokingNoseFrames += 1
            } else {
                headGoodFrames += 1
            }
        }

        elbowKneeAngle.add(frameMetrics.elbowKneeAngle)
        stifleHockAngle.add(frameMetrics.stifleHockAngle)
        kneeFetlockAngle.add(frameMetrics.kneeFetlockAngle)
        hockFetlockAngle.add(frameMetrics.hockFetlockAngle)
        kneeFetlockInsideAngle.add(frameMetrics.kneeFetlockInsideAngle)
        hockFetlockInsideAngle.add(frameMetrics.hockFetlockInsideAngle)
        neckAngle.add(frameMetrics.neckAngle)
        // Nulls never reach these collectors, so nothing is recorded for frames without a value.
        frameMetrics.withersTailAngle?. let { withersTailAngle.add(it) }
        withersCroupAngle.add(frameMetrics.withersCroupAngle)
        frameMetrics.jowlAngle?.let { jowlAngle.add(it) }
        kneeBendAngle.add(frameMetrics.kneeBendAngle)
        hockBendAngle.add(frameMetrics.hockBendAngle)
    }

    /**
     * Throws when an aligned collector's size differs from the timestamp count; with
     * processMetrics as the only writer, both grow by one per frame.
     */
    @Throws(BlackdogException::class)
    fun getCollectedMetrics(): WritableMap {
        val results = Arguments.createMap()

        // Zero counts are left out of the map instead of being written as 0.
        putIntIfPositive(results, "headBehindFrames", headBehindFrames)
        putIntIfPositive(results, "headGoodFrames", headGoodFrames)
        putIntIfPositive(results, "headPokingNoseFrames", headPokingNoseFrames)

        headAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "headExtension", getMedianPeakValue(validValues, extensionPeaks))

            // Peaks of the negated series are the troughs of the original. getMedianPeakValue
            // reads from the unnegated values, so the flexion result keeps the original sign and
            // scale.
            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "headFlexion", getMedianPeakValue(validValues, flexionPeaks))

            val sorted = validValues.sorted()
            putDoubleOrSkipIfNull(results, "headAvg", medianInSortedArray(sorted))
            // Indices 2 and count - 3 drop the two lowest and the two highest values as outliers;
            // with 50 values they are positions 2 and 47. At least 50 values are present here, so
            // both indices exist.
            putDoubleOrSkipIfNull(results, "headMin", sorted[2])
            putDoubleOrSkipIfNull(results, "headMax", sorted[sorted.count() - 3])
        }

        // Null when fewer than 50 frames had a non-null value, which leaves both stride figures
        // for the front side null.
        val elbowKneeAngleValid = elbowKneeAngle.getValuesAndTimestampsWhereMetricIsValid(timestamps)
        var elbowKneeStridePerSec: Double? = null
        var elbowKneeStrides: Int? = null
        elbowKneeAngleValid?.also { validValuesAndTimestamps ->
            val validValues = validValuesAndTimestamps.first
            // timeSync[i] is the timestamp of validValues[i], so the same peak index can be used
            // on both lists.
            val timeSync = validValuesAndTimestamps.second

            // For this metric we check for extensions > 0 and flexion < 0
            val extensionPeaks = findPeaksAmpd(validValues).filter { idx -> validValues[idx] > 0 }
            putDoubleOrSkipIfNull(results, "elbowKneeExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it }).filter { idx -> validValues[idx] < 0 }
            putDoubleOrSkipIfNull(results, "elbowKneeFlexion", getMedianPeakValue(validValues, flexionPeaks))

            val sorted = validValues.sorted()
            putDoubleOrSkipIfNull(results, "elbowKneeAvg", medianInSortedArray(sorted))

            val totalBelowZero = countNegativeValuesInSortedArrayFast(sorted)
            if (totalBelowZero > 0) {
                // This is a fraction between 0 and 1, not a percentage: 12 negative values out of
                // 60 gives 0.2.
                val percentBelowZero = totalBelowZero.toDouble() / sorted.count()
                results.putDouble("elbowKneeBehindPercent", percentBelowZero)
            }

            elbowKneeStridePerSec = findMedianStrideDurationSeconds(extensionPeaks, flexionPeaks, timeSync)
            // One stride is counted per extension–flexion pair, and integer division floors the
            // result; for example, 5 extension peaks and 4 flexion peaks give 4 strides.
            elbowKneeStrides = (extensionPeaks.count() + flexionPeaks.count()) / 2
        }

        val stifleHockAngleValid = stifleHockAngle.getValuesAndTimestampsWhereMetricIsValid(timestamps)
        var stifleHockStridePerSec: Double? = null
        var stifleHockStrides: Int? = null
        stifleHockAngleValid?.also { validValuesAndTimestamps ->
            val validValues = validValuesAndTimestamps.first
            val timeSync = validValuesAndTimestamps.second

            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "stifleHockExtension", getMedianPeakValue(validValues, extensionPeaks))
            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "stifleHockFlexion", getMedianPeakValue(validValues, flexionPeaks))

            val sorted = validValues.sorted()
            putDoubleOrSkipIfNull(results, "stifleHockAvg", medianInSortedArray(sorted))

            val totalBelowZero =
                countNegativeValuesInSortedArrayFast(sorted)
            if (totalBelowZero > 0) {
                val percentBelowZero: Double = totalBelowZero.toDouble() / sorted.count()
                results.putDouble("stifleHockBehindPercent", percentBelowZero)
            }

            stifleHockStridePerSec = findMedianStrideDurationSeconds(extensionPeaks, flexionPeaks, timeSync)
            stifleHockStrides = (extensionPeaks.count() + flexionPeaks.count()) / 2
        }

        // Combine the front (elbow/knee) and hind (stifle/hock) estimates, using whichever are available
        putDoubleOrSkipIfNull(results, "strideSeconds", getAverageMetricOrNull(
            elbowKneeStridePerSec,
            stifleHockStridePerSec
        ))

        // This is the Int overload, so the average also floors: 3 and 4 strides give 3. When only
        // one side is available, its count is used unchanged.
        getAverageMetricOrNull(
            elbowKneeStrides, stifleHockStrides
        )?. let { results.putInt("strides", it) }

        kneeFetlockAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "kneeFetlockExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "kneeFetlockFlexion", getMedianPeakValue(validValues, flexionPeaks))

            putDoubleOrSkipIfNull(results, "kneeFetlockAvg", medianInSortedArray(validValues.sorted()))
        }

        hockFetlockAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "hockFetlockExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "hockFetlockFlexion", getMedianPeakValue(validValues, flexionPeaks))

            putDoubleOrSkipIfNull(results, "hockFetlockAvg", medianInSortedArray(validValues.sorted()))
        }

        kneeFetlockInsideAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "kneeFetlockInsideExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "kneeFetlockInsideFlexion", getMedianPeakValue(validValues, flexionPeaks))

            putDoubleOrSkipIfNull(results, "kneeFetlockInsideAvg", medianInSortedArray(validValues.sorted()))
        }

        hockFetlockInsideAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "hockFetlockInsideExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "hockFetlockInsideFlexion", getMedianPeakValue(validValues, flexionPeaks))

            putDoubleOrSkipIfNull(results, "hockFetlockInsideAvg", medianInSortedArray(validValues.sorted()))
        }

        neckAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "neckExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "neckFlexion", getMedianPeakValue(validValues, flexionPeaks))

            val sorted = validValues.sorted()
            putDoubleOrSkipIfNull(results, "neckAvg", medianInSortedArray(sorted))
            putDoubleOrSkipIfNull(results, "neckMin", sorted[2])
            putDoubleOrSkipIfNull(results, "neckMax", sorted[sorted.count() - 3])
        }

        // Destructures the Triple in the order median, min, max; each key is written only when its
        // part is non-null.
        withersTailAngle.getMedianMinMax().also { (median, min, max) ->
            putDoubleOrSkipIfNull(results, "withersTailAvg", median)
            putDoubleOrSkipIfNull(results, "withersTailMin", min)
            putDoubleOrSkipIfNull(results, "withersTailMax", max)
        }

        withersCroupAngle.getValues()?.also { validValues ->
            val extensionPeaks = findPeaksAmpd(validValues)
            putDoubleOrSkipIfNull(results, "withersCroupExtension", getMedianPeakValue(validValues, extensionPeaks))

            val flexionPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "withersCroupFlexion", getMedianPeakValue(validValues, flexionPeaks))

            putDoubleOrSkipIfNull(results, "withersCroupAvg", medianInSortedArray(validValues.sorted()))
        }

        jowlAngle.getMedianMinMax().also { (median, min, max) ->
            putDoubleOrSkipIfNull(results, "jowlAvg", median)
            putDoubleOrSkipIfNull(results, "jowlMin", min)
            putDoubleOrSkipIfNull(results, "jowlMax", max)
        }

        kneeBendAngle.getValues()?.also { validValues ->
            val bendPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "kneeBend", getMedianPeakValue(validValues, bendPeaks))
        }

        hockBendAngle.getValues()?.also { validValues ->
            val bendPeaks = findPeaksAmpd(validValues.map { -it })
            putDoubleOrSkipIfNull(results, "hockBend", getMedianPeakValue(validValues, bendPeaks))
        }

        return results
    }

    private fun getMedianPeakValue(metricValues: List<Double>, peaksIndices: List<Int>): Double? {
        // Peak values are read from the original series and sorted, because medianInSortedArray is
        // given sorted input everywhere in these files.
        val peaksValues = peaksIndices.map { metricValues[it] }.sorted()
        return medianInSortedArray(peaksValues)
    }

    private fun findMedianStrideDurationSeconds(
        peaksIndices: List<Int>,
        troughsIndices: List<Int>,
        timeSync: List<Double>
    ): Double? {
        // Both kinds of extreme are required. Without either, no duration is estimated, and the
        // combined strideSeconds falls back to the other side's value.
        if (peaksIndices.isEmpty() || troughsIndices.isEmpty()) {
            return null
        }

        val allValidDurations = mutableListOf<Double>()

        // Collect the time between consecutive peaks and between consecutive troughs,
        // keeping only durations strictly between 0.35 and 1.4 seconds.

        for (i in 1 until peaksIndices.count()) {
            // Consecutive extensions are one full cycle apart; for example, peaks at timestamps
            // 1.20 and 2.05 give a duration of 0.85.
            val duration = timeSync[peaksIndices[i]] - timeSync[peaksIndices[i - 1]]
            if (HorseTrackingConstants.MIN_STRIDE_SECONDS < duration && duration < HorseTrackingConstants.MAX_STRIDE_SECONDS) {
                allValidDurations.add(duration)
            }
        }

        for (i in 1 until troughsIndices.count()) {
            val duration = timeSync[troughsIndices[i]] - timeSync[troughsIndices[i - 1]]
            if (HorseTrackingConstants.MIN_STRIDE_SECONDS < duration && duration < HorseTrackingConstants.MAX_STRIDE_SECONDS) {
                allValidDurations.add(duration)
            }
        }

        // Peak-to-peak and trough-to-trough durations are pooled into a single median.
        allValidDurations.sort()
        return medianInSortedArray(allValidDurations)
    }

    private fun putDoubleOrSkipIfNull(results: WritableMap, key: String, value: Double?) {
        value?.also {
            results.putDouble(key, it)
        }
    }

    private fun putIntIfPositive(results: WritableMap, key: String, value: Int) {
        if (value > 0) {
            results.putInt(key, value)
        }
    }

    private fun countNegativeValuesInSortedArrayFast(sortedArray: List<Double>): Int {
        // The array is sorted, so counting can stop at the first non-negative value
        var total = 0
        // The bounds check comes first, so an all-negative list stops at its size; for example,
        // [-3, -1, 0, 2] returns 2.
        while (total < sortedArray.count() && sortedArray[total] < 0) {
            total += 1
        }
        return total
    }

    private fun getAverageMetricOrNull(a: Double?, b: Double?): Double? {
        // Returns the other argument when one is null, null when both are, and otherwise their
        // mean: 0.8 and 1.0 give 0.9.
        a ?: return b
        b ?: return a
        return (a + b) / 2
    }

    private fun getAverageMetricOrNull(a: Int?, b: Int?): Int? {
        a ?: return b
        b ?: return a
        return (a + b) / 2
    }
}
