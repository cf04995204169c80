/*
 * Counts frames and reports once per second, on a Timer thread, how many arrived since the
 * previous report. Build it with create, call onNewFrame per frame and stop to cancel the timer.
 */
package com.eldario.app.ml

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

class FpsCounter private constructor() {
    private var fpsTimer: Timer? = null
    // Counted on the analysis thread and read and reset on the timer thread.
    private val frameProcessedInOneSecondInterval = AtomicInteger()

    companion object {
        fun create(fpsChangeListener: ((fps: Int) -> Unit)?): FpsCounter {
            val fpsCounter = FpsCounter()

            val fpsTimer = Timer()
            fpsTimer.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        // getAndSet(0) reads and clears in one atomic step, so a frame counted
                        // between the read and the reset is not lost.
                        fpsChangeListener?.invoke(fpsCounter.frameProcessedInOneSecondInterval.getAndSet(0))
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
        frameProcessedInOneSecondInterval.incrementAndGet()
    }

    fun stop() {
        fpsTimer?.cancel()
        fpsTimer = null
    }
}
