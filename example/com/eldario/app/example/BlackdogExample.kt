package com.eldario.app.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import com.eldario.app.Scenes
import com.eldario.app.gps.AppGpsForegroundService
import com.eldario.app.gps.AppGpsModule
import com.eldario.app.ml.BlackdogLiveViewManager
import com.eldario.app.ml.BlackdogModule
import com.eldario.app.ml.horses.movies.HorseMovieViewManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import signalrhub.SignalRHub

/**
 * The start: does what a React Native app and its JavaScript would do with BlackdogPackage, and
 * prints every event and promise result. Scene folders and the output folder come from the system
 * properties blackdog.example.horseFrames, blackdog.example.riderFrames and blackdog.example.output;
 * the default scene folders are drawn when they are not there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlackdogExample {
    private val host = ReactNativeHost(RuntimeEnvironment.getApplication())
    private val output = File(System.getProperty("blackdog.example.output") ?: "target/example").apply { mkdirs() }

    @Test
    fun run() {
        println("modules: ${host.modules.keys}, view managers: ${host.viewManagers.keys}")
        host.onEvent = { name, data -> println("event $name $data") }

        val horseMetrics = track("horse", scenes("horse", Scenes::writeHorseFolder))
        track("rider", scenes("rider", Scenes::writeRiderFolder))
        drawHorseMovie((horseMetrics as ReadableMap).getMap("metrics")!!)
        useHub()
    }

    /** The scene folder given for the mode, else target/scenes/<mode>, drawn first when it is not there. */
    private fun scenes(trackingMode: String, draw: () -> File) = System.getProperty("blackdog.example.${trackingMode}Frames")
        ?: File("target/scenes/$trackingMode").takeIf { it.isDirectory }?.path ?: draw().path

    private fun call(what: String, method: (ReactNativeHost.RecordingPromise) -> Unit): Any? {
        val promise = ReactNativeHost.RecordingPromise()
        method(promise)
        println("$what: $promise")
        return promise.value
    }

    private fun track(trackingMode: String, frames: String): Any? {
        System.setProperty("blackdog.camera.frames", frames)
        val module = host.modules.getValue("BlackdogModule") as BlackdogModule
        call("startLiveTracking $trackingMode") { module.startLiveTracking(JavaOnlyMap.of("trackingMode", trackingMode, "isColoredPreview", true), it) }
        host.runUntil(2000) { false }

        val liveView = host.createView(host.viewManagers.getValue("BlackdogLive") as BlackdogLiveViewManager)
        println("BlackdogLive holds ${liveView.getChildAt(0)}")

        val video = File(output, "$trackingMode.mp4")
        call("startLiveTrackingRecording") { module.startLiveTrackingRecording(JavaOnlyMap.of("outputVideoUri", "file://${video.absolutePath}"), it) }
        host.runUntil(8000) { false }
        val recording = call("stopLiveTrackingRecording") { module.stopLiveTrackingRecording(it) }
        println("video: $video")
        pinch(liveView)
        val zoomState = ProcessCameraProvider.getInstance(host.reactContext).get().availableCameraInfos[0].zoomState.value!!
        println("camera zoom ratio after a pinch on BlackdogLive: ${zoomState.zoomRatio}")
        call("stopLiveTracking") { module.stopLiveTracking(it) }
        host.runUntil(500) { false }
        return recording
    }

    /** Two fingers moving apart from 200 to 400 pixels. */
    private fun pinch(view: FrameLayout) {
        val target = view.getChildAt(0)
        val time = SystemClock.uptimeMillis()
        fun event(action: Int, span: Float, pointers: Int) = MotionEvent.obtain(
            time, SystemClock.uptimeMillis(), action, pointers,
            Array(pointers) { id -> MotionEvent.PointerProperties().apply { this.id = id; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(pointers) { id -> MotionEvent.PointerCoords().apply { x = 240f + (if (id == 0) -span else span) / 2; y = 320f } },
            0, 0, 1f, 1f, 0, 0, 0, 0,
        )
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200f, 1))
        target.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f, 2))
        for (span in 220..400 step 20) target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, span.toFloat(), 2))
        target.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400f, 2))
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 400f, 1))
    }

    private fun drawHorseMovie(metrics: ReadableMap) {
        val manager = host.viewManagers.getValue("HorseMovie") as HorseMovieViewManager
        val view = host.createView(manager)
        host.setProp(manager, view, "metrics", metrics)
        host.setProp(manager, view, "gait", "walk")
        host.setProp(manager, view, "linesColor", "#FF8800")
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.measure(450, 320)
        view.layout(0, 0, 450, 320)
        for (moment in 1..2) {
            Thread.sleep(300)
            val picture = Bitmap.createBitmap(450, 320, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            val file = File(output, "horse-movie-$moment.png")
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("HorseMovie drawn at moment $moment: $file")
        }
    }

    private fun useHub() {
        val module = host.modules.getValue("AppGpsModule") as AppGpsModule
        SignalRHub(acceptedTokens = setOf("good-token"), servedMethods = setOf("position")).use { hub ->
            module.startForegroundService(JavaOnlyMap.of(
                "hubUrl", hub.url, "accessToken", "refused-token", "subscribeToMethods", JavaOnlyArray.of("position"),
                "channelId", "hub", "channelName", "Hub", "channelDescription", "Keeps the hub connection",
                "notificationId", 7, "notificationTitle", "Tracking", "notificationDescription", "Connected to the hub",
            ))
            host.runUntil(5000) { host.eventsNamed("disconnected").isNotEmpty() }
            val notification = shadowOf(host.service(AppGpsForegroundService::class.java)).lastForegroundNotification
            println("foreground notification: ${notification.extras.getString(NotificationCompat.EXTRA_TITLE)}")

            module.reconnect(JavaOnlyMap.of("accessToken", "good-token"))
            host.runUntil(5000) { host.eventsNamed("connected").isNotEmpty() }
            module.invokeMethod(JavaOnlyMap.of("method", "position", "args", """[{"lat":52.1,"lon":5.3}]""", "invocationId", 1))
            module.invokeMethod(JavaOnlyMap.of("method", "unknown", "args", "[]", "invocationId", 2))
            host.runUntil(5000) { host.eventsNamed("invocationResult").size == 2 && host.eventsNamed("receivedMethodCall").isNotEmpty() }

            module.setTimeout(3, 500)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            module.stopForegroundService()
            host.runUntil(1000) { false }
        }
    }
}
