// Stand-in for CameraX's Camera: the camera is a device, and there is none on these machines.
// While its lifecycle is STARTED it films the scenes (PNG files of the upright view, 480x640) in the
// folder named by the system property blackdog.camera.frames, in name order and looping, about 30
// times a second. Each frame reaches the analyzer as a 640x480 RGBA buffer turned as a phone's back
// camera sensor is, with rotationDegrees following the analysis' target rotation and an uptime
// timestamp in nanoseconds. A frame is dropped while the previous one is still open.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class Camera internal constructor(owner: LifecycleOwner, private val imageAnalysis: ImageAnalysis) {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)

    private var filming: ScheduledExecutorService? = null
    private var sceneIndex = 0
    private val isFrameOpen = AtomicBoolean(false)

    init {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startFilming()
                Lifecycle.Event.ON_STOP -> stopFilming()
                else -> Unit
            }
        })
    }

    internal fun stopFilming() {
        filming?.shutdownNow()
        filming = null
    }

    private fun startFilming() {
        // Without the property or any PNG file nothing is filmed, whereas a real camera streams
        // once started.
        val folder = System.getProperty("blackdog.camera.frames") ?: return
        val scenes = File(folder).listFiles { file -> file.name.endsWith(".png") }?.sortedBy { it.name }
        if (scenes.isNullOrEmpty()) return
        filming = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleAtFixedRate({ filmFrame(scenes) }, 0, 33_333, TimeUnit.MICROSECONDS)
        }
    }

    private fun filmFrame(scenes: List<File>) {
        val scene = scenes[sceneIndex++ % scenes.size]
        val timestamp = System.nanoTime()
        // Drops the frame outright, while CameraX's default keep-only-latest strategy delivers the
        // newest frame once the open one closes.
        if (!isFrameOpen.compareAndSet(false, true)) return
        val executor = imageAnalysis.executor
        val analyzer = imageAnalysis.analyzer
        val image = BitmapFactory.decodeFile(scene.path)
        if (executor == null || analyzer == null || image == null) {
            isFrameOpen.set(false)
            return
        }
        val rotation = imageAnalysis.targetRotation
        val frame = ImageProxy(
            SENSOR_WIDTH, SENSOR_HEIGHT,
            ImageProxy.ImageInfo(timestamp, (90 - rotation * 90 + 360) % 360),
            arrayOf(ImageProxy.PlaneProxy(toSensorBuffer(image))),
        ) { isFrameOpen.set(false) }
        try {
            executor.execute { analyzer.analyze(frame) }
        } catch (error: RejectedExecutionException) {
            frame.close()
        }
    }

    /** Crops the centre by the zoom ratio, scales it back to the scene's size and turns it to the sensor. */
    private fun toSensorBuffer(scene: Bitmap): ByteBuffer {
        val zoomRatio = cameraInfo.zoomState.value?.zoomRatio ?: 1f
        val cropWidth = (scene.width / zoomRatio).toInt()
        val cropHeight = (scene.height / zoomRatio).toInt()
        val matrix = Matrix().apply {
            postScale(SENSOR_HEIGHT.toFloat() / cropWidth, SENSOR_WIDTH.toFloat() / cropHeight)
            postRotate(-90f)
        }
        val sensorImage = Bitmap.createBitmap(
            scene, (scene.width - cropWidth) / 2, (scene.height - cropHeight) / 2, cropWidth, cropHeight, matrix, true,
        )
        return ByteBuffer.allocate(sensorImage.byteCount).also {
            sensorImage.copyPixelsToBuffer(it)
            it.rewind()
        }
    }

    private companion object {
        const val SENSOR_WIDTH = 640
        const val SENSOR_HEIGHT = 480
    }
}
