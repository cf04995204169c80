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
        // Index 2 skips the two lowest values as outliers; with fewer than 3 values min is null,
        // and with fewer than 3 max may be an inner value or null.
        val min = values.getOrNull(2)
        val max = values.getOrNull(values.count() - 3)
        return Triple(median, min, max)
    }
}
