/*
 * Smooths a series with a Savitzky-Golay style filter. Each interior point becomes a weighted sum
 * over the odd-length window centred on it. The weights are built from Gram polynomials and
 * binomials, then scaled to sum to 1. Points within half a window of either end are copied
 * unchanged.
 */
package com.eldario.app.ml.math

import kotlin.math.pow

object SavitzkyGolayFilter {
    fun apply(data: List<Double>, windowSize: Int, polynomialOrder: Int): List<Double> {
        // Returns the input list itself, not a copy, when the data is shorter than the window, the
        // window is even, or the order is negative.
        if (data.size < windowSize || windowSize % 2 != 1 || polynomialOrder < 0) {
            return data
        }

        val halfWindow = windowSize / 2
        val smoothedData = mutableListOf<Double>()

        for (i in data.indices) {
            // Example: a window of 5 gives halfWindow 2, so with 10 points indices 0, 1, 8 and 9
            // pass through and only 2..7 are filtered.
            if (i < halfWindow || i >= data.size - halfWindow) {
                smoothedData.add(data[i])
            } else {
                val window = data.subList(i - halfWindow, i + halfWindow + 1)
                // The weights depend only on windowSize and polynomialOrder, so every interior
                // point gets the same list, rebuilt on each pass.
                val coeffs = savitzkyGolayCoefficients(windowSize, polynomialOrder)
                val filteredPoint = window.zip(coeffs).sumOf { it.first * it.second }
                smoothedData.add(filteredPoint)
            }
        }

        return smoothedData
    }

    private fun savitzkyGolayCoefficients(windowSize: Int, polynomialOrder: Int): List<Double> {
        val coeffs = mutableListOf<Double>()
        for (i in 0 until windowSize) {
            val k = i - windowSize / 2
            val coeff = savitzkyGolayCoefficient(k, windowSize / 2, polynomialOrder)
            coeffs.add(coeff)
        }

        // Normalize coefficients to sum to 1
        val sum = coeffs.sum()
        // Because the weights sum to 1, a constant series comes out unchanged.
        return coeffs.map { it / sum }
    }

    /**
     * The least-squares weight of offset k for the centre point, summed over the Gram polynomials
     * of the window up to order m, so the weights are symmetric about the centre.
     */
    private fun savitzkyGolayCoefficient(k: Int, halfWindow: Int, m: Int): Double {
        var coeff = 0.0
        for (i in 0..m) {
            val norm = (2 * i + 1) * binomial(2 * halfWindow, i) / ((i + 1) * binomial(2 * halfWindow + i + 1, i + 1))
            coeff += norm * gramPolynomial(i, halfWindow, k) * gramPolynomial(i, halfWindow, 0)
        }
        return coeff
    }

    private fun gramPolynomial(order: Int, halfWindow: Int, k: Int): Double {
        var value = 0.0
        for (j in 0..order) {
            // Each term uses binomial, which returns 0 when j exceeds halfWindow + k, so at the
            // left edge of the window some terms vanish.
            value += (-1.0).pow(j + order) * binomial(j + order, j) * binomial(order, j) * binomial(halfWindow + k, j) / binomial(2 * halfWindow, j)
        }
        return value
    }

    // Choosing more items than there are gives 0.
    private fun binomial(n: Int, k: Int): Double {
        if (k > n) return 0.0
        return factorial(n) / (factorial(k) * factorial(n - k))
    }

    private fun factorial(n: Int): Double {
        // Computed in Double so that factorials beyond 12! do not wrap around as Int would, at the
        // cost of exactness for large n.
        return if (n <= 1) 1.0 else (1..n).fold(1.0) { acc, i -> acc * i }
    }
}
