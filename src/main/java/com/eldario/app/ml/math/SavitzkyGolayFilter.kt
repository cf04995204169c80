package com.eldario.app.ml.math

import kotlin.math.pow

object SavitzkyGolayFilter {
    fun apply(data: List<Double>, windowSize: Int, polynomialOrder: Int): List<Double> {
        // Even windows, negative orders or too-short input return the input unchanged.
        if (data.size < windowSize || windowSize % 2 != 1 || polynomialOrder < 0) {
            return data
        }

        val halfWindow = windowSize / 2
        val smoothedData = mutableListOf<Double>()

        for (i in data.indices) {
            // The first and last halfWindow samples are copied unsmoothed, so output size equals
            // input size.
            if (i < halfWindow || i >= data.size - halfWindow) {
                smoothedData.add(data[i])
            } else {
                val window = data.subList(i - halfWindow, i + halfWindow + 1)
                // Coefficients depend only on window size and order, so every interior point gets
                // the same weights.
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
            val coeff = savitzkyGolayCoefficient(k, polynomialOrder)
            coeffs.add(coeff)
        }

        // Normalize coefficients to sum to 1
        val sum = coeffs.sum()
        // Dividing by the sum makes the weights add to 1, so a constant signal stays unchanged.
        return coeffs.map { it / sum }
    }

    private fun savitzkyGolayCoefficient(k: Int, m: Int): Double {
        var coeff = 0.0
        for (i in 0..m) {
            val term = ((-1.0).pow(i) * binomial(m + 1, i) * binomial(2 * m, m - i) * binomial(m + k, m - i)).toDouble()
            coeff += term
        }
        return coeff
    }

    private fun binomial(n: Int, k: Int): Double {
        return factorial(n).toDouble() / (factorial(k).toDouble() * factorial(n - k))
    }

    /**
     * Int factorial overflows past 12, so large orders or windows give meaningless binomials.
     */
    private fun factorial(n: Int): Int {
        return if (n <= 1) 1 else (1..n).reduce { acc, i -> acc * i }
    }
}
