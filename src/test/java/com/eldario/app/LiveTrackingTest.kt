/*
 * Tests the live tracking path of the hosted bridge module, and three helpers used during
 * tracking: pose-detected debouncing, device tilt to surface rotation, and zoom clamping. Tests
 * that start tracking pick a scene folder first by setting the blackdog.camera.frames system
 * property, which the camera reads when filming starts. They then start the module, pump the host
 * until the expected bridge events arrive, and stop it. The host and module come from
 * TrackingSession, whose after-test step stops any tracker a test leaves running.
 */
package com.eldario.app

import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import com.eldario.app.example.ReactNativeHost
import com.eldario.app.ml.BlackdogLiveViewManager
import com.eldario.app.ml.BlackdogState
import com.eldario.app.ml.CameraHandler
import com.eldario.app.ml.DeviceOrientationListener
import com.eldario.app.ml.PoseDetectedEmitter
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveTrackingTest : TrackingSession() {
    /**
     * Passes a fresh promise to startLiveTracking and returns it, so callers compare its recorded
     * outcome as text, such as "resolved null".
     */
    private fun start(options: ReadableMap) = ReactNativeHost.RecordingPromise().also { module.startLiveTracking(options, it) }

    /**
     * Needs the scene folder property set beforehand. Starts tracking, then gives the host up to
     * 10 000 ms to produce a detection event and an fps event above zero. It checks that the first
     * detection reports a target, stops tracking, and checks that both trackers are cleared.
     */
    private fun tracksUntilDetected(trackingMode: String) {
        assertEquals("resolved null", start(JavaOnlyMap.of("trackingMode", trackingMode)).toString())
        // runUntil's result is asserted, so the test fails if the condition is still false when
        // the 10 000 ms budget runs out.
        assertTrue(host.runUntil(10_000) {
            host.eventsNamed("detectionStatusChange").isNotEmpty() &&
                host.eventsNamed("liveFpsChange").any { (it as ReadableMap).getInt("fps") > 0 }
        })
        assertEquals(true, (host.eventsNamed("detectionStatusChange").first() as ReadableMap).getBoolean("isDetected"))
        val stop = ReactNativeHost.RecordingPromise().also { module.stopLiveTracking(it) }
        assertEquals("resolved null", stop.toString())
        // The elvis chain is null only when both the horse tracker and the rider tracker are null,
        // so one assertion covers both.
        assertNull(BlackdogState.getInstance().horseCameraTracker ?: BlackdogState.getInstance().riderCameraTracker)
    }

    @Test
    fun horseTrackingDetectsTheHorseAndReportsFps() {
        // This must be set before tracking starts, because the camera reads the folder only when
        // filming begins.
        System.setProperty("blackdog.camera.frames", Scenes.writeHorseFolder().path)
        tracksUntilDetected("horse")
    }

    @Test
    fun riderTrackingDetectsTheRiderAndReportsFps() {
        System.setProperty("blackdog.camera.frames", Scenes.writeRiderFolder().path)
        tracksUntilDetected("rider")
    }

    @Test
    fun liveViewHoldsTheTrackersSurfaceViewOnlyWhileTracking() {
        // Before tracking the view has no children. After start, each newly created view holds the
        // tracker's own SurfaceView, checked by identity with assertSame.
        val manager = host.viewManagers.getValue("BlackdogLive") as BlackdogLiveViewManager
        assertEquals(0, host.createView(manager).childCount)
        start(JavaOnlyMap.of("trackingMode", "horse"))
        val view: FrameLayout = host.createView(manager)
        assertTrue(view.getChildAt(0) is SurfaceView)
        assertSame(BlackdogState.getInstance().horseCameraTracker!!.surfaceView, view.getChildAt(0))
        // A second mount gets the very same SurfaceView instance, so the one surface moves between
        // views rather than being recreated.
        val remounted: FrameLayout = host.createView(manager)
        assertSame(BlackdogState.getInstance().horseCameraTracker!!.surfaceView, remounted.getChildAt(0))
    }

    @Test
    fun startAndStopRejectWhatTheModuleChecks() {
        assertEquals("rejected E_INVALID_ARG: Missing trackingMode", start(JavaOnlyMap()).toString())
        // "Rider" is rejected while "rider" is accepted below, so the trackingMode check is
        // case-sensitive.
        assertEquals("rejected E_INVALID_ARG: Invalid trackingMode", start(JavaOnlyMap.of("trackingMode", "Rider")).toString())
        assertEquals("rejected E_INVALID_STATE: Not currently tracking", ReactNativeHost.RecordingPromise().also { module.stopLiveTracking(it) }.toString())
        start(JavaOnlyMap.of("trackingMode", "rider"))
        // The second start is refused even with a different mode, because a tracker is already
        // running.
        assertEquals("rejected E_INVALID_STATE: Already tracking", start(JavaOnlyMap.of("trackingMode", "horse")).toString())
    }

    @Test
    fun poseDetectedEmitterTurnsOnAtOnceAndOffAtTheFifthMiss() {
        val changes = mutableListOf<Boolean>()
        val emitter = PoseDetectedEmitter { changes.add(it) }
        emitter.handleTargetDetected()
        emitter.handleTargetDetected()
        // Two detections report true only once. Four misses report nothing, the fifth miss reports
        // false, and the sixth adds no repeat.
        repeat(4) { emitter.handleTargetLost() }
        assertEquals(listOf(true), changes)
        emitter.handleTargetLost()
        emitter.handleTargetLost()
        assertEquals(listOf(true, false), changes)
    }

    @Test
    fun deviceOrientationMapsTiltToTheOppositeSurfaceRotation() {
        val rotations = mutableListOf<Int>()
        val listener = DeviceOrientationListener(RuntimeEnvironment.getApplication()) { rotations.add(it.surfaceOrientation) }
        // Kotlin stores a by-lazy property in a field named with the "$delegate" suffix. Reading
        // it by reflection and forcing its value yields the real OrientationEventListener, so
        // tilts can be fed in without a sensor.
        val delegate = DeviceOrientationListener::class.java.getDeclaredField("orientationEventListener\$delegate").apply { isAccessible = true }
        val sensorListener = (delegate.get(listener) as Lazy<*>).value as OrientationEventListener
        // Ten tilts give nine rotations. 10 and 44 map to ROTATION_0, 45 and 134 to 270, 135 and
        // 224 to 180, and 225 and 314 to 90. The last two inputs together add only one ROTATION_0.
        for (tilt in listOf(10, 44, 45, 134, 135, 224, 225, 314, 315, OrientationEventListener.ORIENTATION_UNKNOWN)) {
            sensorListener.onOrientationChanged(tilt)
        }
        assertEquals(
            listOf(Surface.ROTATION_0, Surface.ROTATION_0, Surface.ROTATION_270, Surface.ROTATION_270, Surface.ROTATION_180,
                Surface.ROTATION_180, Surface.ROTATION_90, Surface.ROTATION_90, Surface.ROTATION_0),
            rotations,
        )
    }

    @Test
    fun zoomGesturesAreClampedToTheCamerasRange() {
        // The callback ignores its arguments. The false predicate makes runUntil spend the full
        // 100 ms running queued work before the camera's zoom state is read.
        val handler = CameraHandler(RuntimeEnvironment.getApplication(), Executors.newSingleThreadExecutor()) { _, _ -> }
        host.runUntil(100) { false }
        val zoomState = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().availableCameraInfos[0].zoomState
        // The expected values show a gesture scale multiplying the ratio left by gesture end. 2 ×
        // 1.5 = 3; 2 × 20 = 40 is clamped to 8; 2 × 0.1 = 0.2 is clamped to 1.
        handler.handleZoomGestureEnded(2f)
        handler.handleZoomGesture(1.5f)
        assertEquals(3f, zoomState.value!!.zoomRatio)
        handler.handleZoomGesture(20f)
        assertEquals(8f, zoomState.value!!.zoomRatio)
        handler.handleZoomGesture(0.1f)
        assertEquals(1f, zoomState.value!!.zoomRatio)
        handler.close()
    }
}
