/*
 * Runs horse pose estimation on each camera frame, then on the main executor decides whether a
 * horse is present, draws an overlay for the preview, tells the emitter about detection and, while
 * recording, feeds metrics to an aggregator and records overlaid frames. initML creates the
 * estimator and closeAfterCameraStopped releases it. handleRecordingStarted and
 * handleRecordingStopped set up and drop the aggregator that getRecordedMetrics reads.
 */
package com.eldario.app.ml.horses

import android.content.Context
import android.graphics.Bitmap

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.WritableMap
import com.eldario.app.ml.BaseCameraTracker
import com.eldario.app.ml.BlackdogErrorCode
import com.eldario.app.ml.BlackdogException
import com.eldario.app.ml.CameraFrameTimestamp
import com.eldario.app.ml.PoseDetectedEmitter

class HorseCameraTracker(androidContext: Context) : BaseCameraTracker(androidContext) {
    private val overlayRenderer = HorseOverlayRenderer()
    private val metricsCalculator = HorseMetricsCalculator()
    private var horsePoseEstimator: HorsePoseEstimator? = null
    private var horseMetricsAggregator: HorseMetricsAggregator? = null
    var poseDetectedEmitter: PoseDetectedEmitter? = null

    override fun initML() {
        horsePoseEstimator = HorsePoseEstimator.create(androidContext)
    }

    override fun handleNewFrame(bitmap: Bitmap, frameTime: CameraFrameTimestamp) {
        // Frames that arrive before initML or after closeAfterCameraStopped are dropped here.
        val horsePoseEstimator = horsePoseEstimator ?: return
        val horsePose = horsePoseEstimator.estimateHorsePose(bitmap)
        // Estimation runs on the calling thread; only drawing, emitter calls and recording are
        // posted to the main executor.
        val executor = ContextCompat.getMainExecutor(androidContext)
        executor.execute {
            visualize(horsePose, bitmap, frameTime)
        }
    }

    private fun visualize(horse: HorseBody, bitmap: Bitmap, frameTime: CameraFrameTimestamp) {
        // The comparison is strict, so a total score of exactly 0.4 counts as no horse.
        val isDetected = horse.totalScore > HORSE_SCORE_THRESHOLD
        val frameMetrics = if (isDetected) metricsCalculator.getMetrics(horse) else null
        val coloredBitmap = if (frameMetrics != null)  {
            // The preview follows the isColoredPreview setting, while recorded frames below are
            // always drawn colorful.
            val style = if (isColoredPreview) HorseOverlayRenderer.ColorMode.COLORFUL else HorseOverlayRenderer.ColorMode.MONOTONE
            overlayRenderer.drawOverlay(bitmap, horse, frameMetrics, style)
        } else bitmap

        // The emitter is called on every frame, not only when detection changes.
        if (frameMetrics != null) {
            poseDetectedEmitter?.handleTargetDetected()
        } else {
            poseDetectedEmitter?.handleTargetLost()
        }

        // Local copies let both nullable properties be checked once and used without being
        // re-read.
        val videoFileRecorder = videoFileRecorder
        val metricsAggregator = horseMetricsAggregator
        if (videoFileRecorder != null && metricsAggregator != null) {
            val overlayBitmap = if (frameMetrics != null) {
                overlayRenderer.drawOverlay(bitmap, horse, frameMetrics, HorseOverlayRenderer.ColorMode.COLORFUL)
            } else bitmap
            // Frames without metrics are still passed on so the aggregator counts them and extends
            // the recorded time span.
            metricsAggregator.processMetrics(frameMetrics, frameTime)
            videoFileRecorder.recordNewFrame(overlayBitmap)
        }
        redrawCameraPreview(coloredBitmap)
    }

    override fun handleRecordingStarted() {
        horseMetricsAggregator = HorseMetricsAggregator()
    }

    @Throws(BlackdogException::class)
    override fun getRecordedMetrics(): WritableMap {
        // Outside the window between handleRecordingStarted and handleRecordingStopped there is no
        // aggregator, so this throws INVALID_STATE; read metrics before stopping.
        return horseMetricsAggregator?.collectedMetrics
            ?: throw BlackdogException(BlackdogErrorCode.INVALID_STATE, "Can't get metrics because not recording")
    }

    override fun handleRecordingStopped() {
        horseMetricsAggregator = null
    }

    override fun closeAfterCameraStopped() {
        horsePoseEstimator?.close()
        horsePoseEstimator = null
    }

    companion object {
        private const val HORSE_SCORE_THRESHOLD = 0.4f
    }
}
