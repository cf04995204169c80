package com.eldario.app.ml.horses

// To reduce noise, we sometimes calculate a metric only when it's above a certain threshold
internal class ValidMetricsList(private val minValidItems: Int) {
    private var values: MutableList<Double> = mutableListOf()

    fun add(value: Double?) {
        value ?: return
        values.add(value)
    }

    /**
     * Returns null until at least minValidItems values are present; nulls passed to add never
     * count.
     */
    fun getValues(): List<Double>? {
        if (values.count() < minValidItems) {
            return null
        }
        return values
    }
}
