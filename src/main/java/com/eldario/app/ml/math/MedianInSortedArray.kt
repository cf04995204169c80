/*
 * Median of an already sorted list: the mean of the two middle values for even sizes, or null when
 * the list is empty.
 */
package com.eldario.app.ml.math

fun medianInSortedArray(sortedArray: List<Double>): Double? {
    if (sortedArray.isEmpty()) return null

    return when {
        sortedArray.size % 2 == 0 -> (sortedArray[sortedArray.size / 2 - 1] + sortedArray[sortedArray.size / 2]) / 2
        else -> sortedArray[sortedArray.size / 2]
    }
}
