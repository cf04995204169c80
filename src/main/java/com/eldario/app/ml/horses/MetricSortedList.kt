package com.eldario.app.ml.horses

import com.eldario.app.ml.math.medianInSortedArray

/**
 * A metrics collector that's both sorted and can calculate the median, min and max
 */
internal class MetricSortedList() {
    private var values: MutableList<Double> = mutableListOf()

    fun add(value: Double) {
        values.add(value)
    }

    fun getMedianMinMax(): Triple<Double?, Double?, Double?> {
        values.sort()
        val median = medianInSortedArray(values)
        // Index 2 and count - 3 skip the two lowest and the two highest values as outliers; with
        // fewer than 5 values nothing is left between them, so min and max are null.
        val min = if (values.count() >= 5) values[2] else null
        val max = if (values.count() >= 5) values[values.count() - 3] else null
        return Triple(median, min, max)
    }
}
