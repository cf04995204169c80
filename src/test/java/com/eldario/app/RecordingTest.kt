/*
 * Runs recording sessions end to end through the module. Tracking starts, recording to a file URI
 * starts, the host runs for a fixed time, and stopping returns metrics that are checked against
 * the drawn scenes. The horse video is then decoded with FFmpeg to check its codec, size, frame
 * count and overlay. A last test walks through the module's argument and state rejections.
 */
package com.eldario.app

import com.eldario.app.example.ReactNativeHost
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.nio.ByteBuffer
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordingTest : TrackingSession() {
    /**
     * Wraps one module call with a fresh promise and returns that promise so its outcome can be
     * inspected.
     */
    private fun call(method: (ReactNativeHost.RecordingPromise) -> Unit) = ReactNativeHost.RecordingPromise().also(method)

    private fun record(trackingMode: String, video: File, seconds: Long): ReadableMap {
        module.startLiveTracking(JavaOnlyMap.of("trackingMode", trackingMode), ReactNativeHost.RecordingPromise())
        assertEquals("resolved null", call { module.startLiveTrackingRecording(JavaOnlyMap.of("outputVideoUri", "file://${video.absolutePath}"), it) }.toString())
        // The predicate never becomes true, so the host runs for all seconds × 1000 ms.
        host.runUntil(seconds * 1000) { false }
        val result = call { module.stopLiveTrackingRecording(it) }.value as ReadableMap
        return result.getMap("metrics")!!
    }

    @Test
    fun horseSessionGivesTheStrideOfTheDrawnLegsAndAnAnnotatedVideo() {
        System.setProperty("blackdog.camera.frames", Scenes.writeHorseFolder().path)
        val video = File("target/recording-horse.mp4")
        val metrics = record("horse", video, 5)
        assertEquals("left", metrics.getString("rein"))
        val totalFrames = metrics.getInt("totalFrames")
        // At least 51 of the frames in a 5 s run must be tracked.
        assertTrue(metrics.getInt("trackedFrames") in 51..totalFrames)
        assertTrue(metrics.getDouble("totalTimeSeconds") > 3.0)
        val left = metrics.getMap("left")!!
        // The drawn front legs swing ±25 from vertical, so the left side must show extension above
        // 20 and flexion below -20.
        assertTrue(left.getDouble("elbowKneeExtension") > 20 && left.getDouble("elbowKneeFlexion") < -20)
        // One stride is 24 frames, and 24 / 30 = 0.8 s, within 0.1.
        assertEquals(Scenes.HORSE_STRIDE_FRAMES / 30.0, left.getDouble("strideSeconds"), 0.1)

        FFmpegFrameGrabber(video).use { grabber ->
            grabber.start()
            assertEquals("h264", grabber.videoCodecName)
            // The video is portrait 480×640, the same as the drawn scenes.
            assertEquals(480, grabber.imageWidth)
            assertEquals(640, grabber.imageHeight)
            var frames = 0
            var hasOverlayWhite = false
            while (true) {
                val frame = grabber.grabImage() ?: break
                frames++
                val pixels = frame.image[0] as ByteBuffer
                // Reads the image as 3-byte pixels. The scenes are black with coloured markers, so
                // a pixel with all three channels above 230 is taken as the white overlay.
                for (i in 0 until pixels.limit() step 3) {
                    if ((0..2).all { pixels.get(i + it).toInt() and 0xFF > 230 }) hasOverlayWhite = true
                }
            }
            // Every frame counted in totalFrames must be present in the file.
            assertEquals(totalFrames, frames)
            assertTrue(hasOverlayWhite)
        }
    }

    @Test
    fun riderSessionGivesThePostureOfTheDrawnRider() {
        System.setProperty("blackdog.camera.frames", Scenes.writeRiderFolder().path)
        val metrics = record("rider", File("target/recording-rider.mp4"), 5)
        // The expectations match the tilt from vertical of the drawn segments. The upper arm gives
        // atan(10/80) ≈ 7.1, the torso atan(10/160) ≈ 3.6, and the thigh atan(60/70) ≈ 40.6. The
        // right arm is not drawn, so it reports 999.
        assertEquals(7.0, metrics.getInt("upperArmPoseL").toDouble(), 1.0)
        assertEquals(4.0, metrics.getInt("upperBodyPitchL").toDouble(), 1.0)
        assertEquals(41.0, metrics.getInt("upperLegL").toDouble(), 1.0)
        assertNotEquals(999, metrics.getInt("headPitchL"))
        assertEquals(999, metrics.getInt("upperArmPoseR"))
    }

    @Test
    fun recordingRejectsWhatTheModuleChecks() {
        val uri = "file://${File("target/rejected.mp4").absolutePath}"
        assertEquals("rejected E_INVALID_STATE: Not currently tracking", call { module.startLiveTrackingRecording(JavaOnlyMap.of("outputVideoUri", uri), it) }.toString())
        assertEquals("rejected E_INVALID_STATE: Not currently tracking", call { module.stopLiveTrackingRecording(it) }.toString())
        module.startLiveTracking(JavaOnlyMap.of("trackingMode", "horse"), ReactNativeHost.RecordingPromise())
        assertEquals("rejected E_INVALID_ARG: Missing outputVideoUri", call { module.startLiveTrackingRecording(JavaOnlyMap(), it) }.toString())
        assertEquals("E_INVALID_ARG", call { module.startLiveTrackingRecording(JavaOnlyMap.of("outputVideoUri", "content://video"), it) }.errorCode)
        assertEquals("rejected E_INVALID_STATE: Not currently recording", call { module.stopLiveTrackingRecording(it) }.toString())
        // This recording starts, so the next start is refused as already in progress.
        call { module.startLiveTrackingRecording(JavaOnlyMap.of("outputVideoUri", uri), it) }
        assertEquals("rejected E_INVALID_STATE: Recording is already in progress", call { module.startLiveTrackingRecording(JavaOnlyMap.of("outputVideoUri", uri), it) }.toString())
    }
}
