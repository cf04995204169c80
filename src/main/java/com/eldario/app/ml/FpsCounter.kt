package com.eldario.app.ml

import java.util.Timer
import java.util.TimerTask

/**
 * Counts frames per second; the timer starts on create and keeps running until stop is called.
 */
class FpsCounter private constructor() {
    private var fpsTimer: Timer? = null
    private var frameProcessedInOneSecondInterval = 0

    companion object {
        fun create(fpsChangeListener: ((fps: Int) -> Unit)?): FpsCounter {
            val fpsCounter = FpsCounter()

            val fpsTimer = Timer()
            // First run is immediate, so the first reported value is usually 0; then every 1000 ms
            // the count is reported and reset.
            fpsTimer.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        fpsChangeListener?.invoke(fpsCounter.frameProcessedInOneSecondInterval)
                        fpsCounter.frameProcessedInOneSecondInterval = 0
                    }
                },
                0,
                1000,
            )
            fpsCounter.fpsTimer = fpsTimer

            return fpsCounter
        }
    }

    fun onNewFrame() {
        frameProcessedInOneSecondInterval++
    }

    fun stop() {
        fpsTimer?.cancel()
        fpsTimer = null
    }
}
