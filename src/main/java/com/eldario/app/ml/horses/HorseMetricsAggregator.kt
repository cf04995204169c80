/*
 * Gathers one recording's per-frame horse metrics. Tracked frames go to a left or right rein
 * aggregator, while every frame, tracked or not, updates the first and latest timestamps and the
 * total count. collectedMetrics turns all of this into a React Native map.
 */
package com.eldario.app.ml.horses

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.eldario.app.ml.BlackdogException
import com.eldario.app.ml.CameraFrameTimestamp

class HorseMetricsAggregator {
    private val leftMetrics = ReinMetricsAggregator()
    private val rightMetrics = ReinMetricsAggregator()
    private var startTimestamp: CameraFrameTimestamp? = null
    private var latestTimestamp: CameraFrameTimestamp? = null
    private var totalFrames = 0

    fun processMetrics(frameMetrics: HorseBodyMetrics?, timestamp: CameraFrameTimestamp) {
        if (startTimestamp == null) {
            startTimestamp = timestamp
        }
        latestTimestamp = timestamp
        // Counts every frame, including ones where no horse was detected.
        totalFrames++

        val rein = frameMetrics?.rein ?: return
        (if (rein == HorseRein.LEFT) leftMetrics else rightMetrics)
            .processMetrics(frameMetrics, timestamp)
    }

    val collectedMetrics: WritableMap
        @Throws(BlackdogException::class)
        get() {
            val result = Arguments.createMap()
            // The rein is only reported once one side has more than 50 tracked frames.
            val rein = if (leftMetrics.framesCount > 50 || rightMetrics.framesCount > 50)  {
                // A tie goes to right; with 60 left and 60 right frames the rein is reported as
                // "right".
                if (leftMetrics.framesCount > rightMetrics.framesCount) "left" else "right"
            } else {
                null
            }
            result.putString("rein", rein)
            // With no frames, both ends of the span fall back to the same timestamp.
            val latestTimestamp = latestTimestamp ?: CameraFrameTimestamp(0)
            val totalTimeSeconds = latestTimestamp.getSecondsSince(startTimestamp ?: latestTimestamp)
            result.putDouble("totalTimeSeconds", totalTimeSeconds)
            result.putInt("totalFrames", totalFrames)
            result.putInt("trackedFrames", leftMetrics.framesCount + rightMetrics.framesCount)
            result.putMap("left", leftMetrics.getCollectedMetrics())
            result.putMap("right", rightMetrics.getCollectedMetrics())

            return result
        }
}
