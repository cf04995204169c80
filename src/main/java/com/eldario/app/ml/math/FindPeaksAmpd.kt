/*
 * Finds local maxima with a multiscale scheme: for each scale k, a boolean row marks points that
 * are higher than both neighbours k steps away. The row with the most marks sets a cutoff, and the
 * indices marked true in every row before that cutoff are returned.
 */
package com.eldario.app.ml.math

import kotlin.math.roundToInt

fun findPeaksAmpd(data: List<Double>): List<Int> {
    if (data.size < 2) return emptyList()

    val L = (data.size.toDouble() / 2).roundToInt()

    val llmatrix = Array(L) { BooleanArray(data.size) }

    for (k in 1 until L) {
        for (i in k until data.size - k) {
            llmatrix[k - 1][i] = data[i - k] < data[i] && data[i] > data[i + k]
        }
    }

    // Row 0 is never picked, so 0 means no later row has a single true entry; in that case no
    // peaks are reported.
    val k = findRowWithMostTrueValues(llmatrix)

    if (k == 0) return emptyList();

    val peakIndices = mutableListOf<Int>()

    for (i in data.indices) {
        var isPeak = true
        for (j in 0 until k) {
            if (!llmatrix[j][i]) {
                isPeak = false
                break
            }
        }
        if (isPeak) {
            peakIndices.add(i)
        }
    }

    return peakIndices
}

private fun findRowWithMostTrueValues(matrix: Array<BooleanArray>): Int {
    var maxRow = 0
    var maxTrueCount = 0

    for (i in 1 until matrix.size) {
        val trueCount = matrix[i].count { it }
        if (trueCount > maxTrueCount) {
            maxRow = i
            maxTrueCount = trueCount
        }
    }

    return maxRow
}
