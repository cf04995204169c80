/*
 * Runs pose estimation on camera frames and shows each frame, with keypoints drawn when the pose
 * score passes a threshold; while recording it also saves them. handleNewFrame estimates on the
 * calling thread and posts the result to the main executor. There, visualize updates the preview
 * and tells the emitter whether the target was found or lost. When both a recorder and an
 * aggregator exist, it also records the frame and feeds the metrics to the aggregator. The
 * aggregator lives from handleRecordingStarted to handleRecordingStopped, and the estimator from
 * initML until closeAfterCameraStopped.
 */
package com.eldario.app.ml.riders

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.WritableMap
import com.eldario.app.ml.BaseCameraTracker
import com.eldario.app.ml.BlackdogErrorCode
import com.eldario.app.ml.BlackdogException
import com.eldario.app.ml.CameraFrameTimestamp
import com.eldario.app.ml.PoseDetectedEmitter

class RiderCameraTracker(androidContext: Context) : BaseCameraTracker(androidContext) {
    companion object {
        /**
         * Poses whose total score is at or below 0.2 count as no rider: the frame is passed on
         * undrawn and the target is reported lost.
         */
        private const val minConfidenceThresh = 0.2F
    }

    var poseDetectedEmitter: PoseDetectedEmitter? = null

    private var riderMetricsAggregator: RiderMetricsAggregator? = null
    private var riderPoseEstimator: RiderPoseEstimator? = null

    private val riderDisplayUtils = RiderDisplayUtils()

    override fun initML() {
        riderPoseEstimator = RiderPoseEstimator.create(androidContext)
    }

    override fun handleNewFrame(bitmap: Bitmap, frameTime: CameraFrameTimestamp) {
        // Frames that arrive before initML or after closeAfterCameraStopped are dropped, because
        // the estimator is null then.
        riderPoseEstimator?.let { estimator ->
            val rider = estimator.estimateSinglePose(bitmap)
            ContextCompat.getMainExecutor(androidContext).execute {
                visualize(rider, bitmap, frameTime)
            }
        }
    }

    private fun visualize(
        rider: RiderBody,
        bitmap: Bitmap,
        frameTime: CameraFrameTimestamp
    ) {
                  
        // This is where we capture the video
        val bitmapForPreview: Bitmap

        if (rider.totalScore > minConfidenceThresh) {
          bitmapForPreview = riderDisplayUtils.drawBodyKeypoints(
              input = bitmap,
              rider = rider,
              option = if (isColoredPreview) VideoColorCodingMode.PART_DRESSAGE else VideoColorCodingMode.NONE,
              tilt = 0,
          )
          poseDetectedEmitter?.handleTargetDetected()
        } else {
          bitmapForPreview = bitmap
          poseDetectedEmitter?.handleTargetLost()
        }

        // Copied into locals so they can be smart-cast after the null check, since the backing
        // properties are mutable.
        val recorder = videoFileRecorder
        val aggregator = riderMetricsAggregator

        if (recorder != null && aggregator != null) {
            var bitmapForFile = bitmap

            if (rider.totalScore > minConfidenceThresh) {
                // The saved video is always drawn with PART_DRESSAGE; isColoredPreview affects
                // only the on-screen preview.
                bitmapForFile = riderDisplayUtils.drawBodyKeypoints(
                    input = bitmap,
                    rider = rider,
                    option = VideoColorCodingMode.PART_DRESSAGE,
                    tilt = 0,
                )
                // Metrics are gathered only for frames with a confident pose. Low-score frames are
                // still recorded but add nothing to the aggregator.
                aggregator.processMetrics(
                    allMetrics = riderDisplayUtils.angle,
                    rider = rider,
                    frameTime = frameTime,
                )
            }
            
            recorder.recordNewFrame(bitmapForFile)
        }

        redrawCameraPreview(bitmapForPreview)
    }

    override fun handleRecordingStarted() {
        riderMetricsAggregator = RiderMetricsAggregator()
    }

    override fun getRecordedMetrics(): WritableMap {
        // Throws INVALID_STATE when called outside a recording, since the aggregator is null at
        // that point.
        return riderMetricsAggregator?.getCollectedMetrics()
            ?: throw BlackdogException(BlackdogErrorCode.INVALID_STATE, "Can't get metrics because not recording")
    }

    override fun handleRecordingStopped() {
        riderMetricsAggregator = null
    }

    override fun closeAfterCameraStopped() {
        riderPoseEstimator?.close()
        riderPoseEstimator = null
    }
}
