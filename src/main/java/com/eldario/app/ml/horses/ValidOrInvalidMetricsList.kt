/*
 * Collects one angle per frame, storing NaN for a missing value so that each entry stays at its
 * frame's index. It later returns the non-NaN values paired with their frames' timestamps. The
 * pair is returned only when at least minValidItems values are present; otherwise the result is
 * null.
 */
package com.eldario.app.ml.horses

import com.eldario.app.ml.BlackdogErrorCode
import com.eldario.app.ml.BlackdogException

// To reduce noise, we sometimes calculate a metric only when it's above a certain threshold
internal class ValidOrInvalidMetricsList(private val minValidItems: Int) {
    private var values: MutableList<Double> = mutableListOf()

    fun add(value: Double?) {
        value ?: run {
            values.add(Double.NaN)
            return
        }
        values.add(value)
    }

    @Throws(BlackdogException::class)
    fun getValuesAndTimestampsWhereMetricIsValid(timestamps: List<Double>): Pair<List<Double>, List<Double>>? {
        // A size mismatch means positions no longer correspond to frames, so the method throws
        // rather than pair values with the wrong times.
        if (timestamps.count() != values.count()) {
            throw BlackdogException(
                BlackdogErrorCode.UNEXPECTED_ERROR,
                "Timestamps should have the same number of elements as the metrics list."
            )
        }

        val filteredValues: MutableList<Double> = mutableListOf()
        val filteredTimestamps: MutableList<Double> = mutableListOf()
        for (i in timestamps.indices) {
            if (!values[i].isNaN()) {
                filteredValues.add(values[i])
                filteredTimestamps.add(timestamps[i])
            }
        }

        if (filteredValues.count() < minValidItems) {
            return null
        }
        return Pair(filteredValues, filteredTimestamps)
    }
}
