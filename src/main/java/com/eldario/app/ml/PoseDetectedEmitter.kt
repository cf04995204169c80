package com.eldario.app.ml

/**
 * Helper class to emit info whether horse movement was detected considering a few frames
 * without prediction is ok
 */
class PoseDetectedEmitter(
    private val onPoseDetectedChange: (Boolean) -> Unit,
) {

    /**
     * Detection is gained on a single frame but lost only after several misses.
     */
    companion object {
        /*
         * Number of consecutive frames without pose detection after which the status
         * switches to "no detection"
         */
        private const val framesWithoutDetectionToBecomeLost = 5
    }

    private var framesWithoutDetection = 0
    private var isCurrentlyDetected = false

    fun handleTargetDetected() {
        framesWithoutDetection = 0
        setIsCurrentlyDetected(true)
    }

    fun handleTargetLost() {
        // With a limit of 5, four misses in a row keep the detected state; the fifth reports
        // false.
        if (++framesWithoutDetection >= framesWithoutDetectionToBecomeLost) {
            setIsCurrentlyDetected(false)
        }
    }

    private fun setIsCurrentlyDetected(detected: Boolean) {
        // The listener only hears real changes, so repeated detections do not fire it again.
        if (isCurrentlyDetected == detected) return

        isCurrentlyDetected = detected
        onPoseDetectedChange.invoke(detected)
    }
}
