package com.eldario.app.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.ExecutorService
import kotlin.math.min

/**
 * Binds the back camera's image analysis to a private lifecycle and hands each frame to onNewFrame
 * as an upright bitmap with its timestamp.
 */
class CameraHandler(
    private val androidContext: Context,
    private val captureExecutor: ExecutorService,
    onNewFrame: (Bitmap, CameraFrameTimestamp) -> Unit,
) : AutoCloseable {
    private var isDisposed = false
    private lateinit var cameraLifecycle: MyLifecycleOwner
    private var camera: Camera? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var bitmapBuffer: Bitmap? = null

    private val maxZoomFactor = 20f
    private var latestSubmittedZoomFactor = 1f

    /**
     * Changing rotation after binding updates the analyzer; before binding, the value is picked up
     * when ImageAnalysis is built.
     */
    var cameraRotation = Surface.ROTATION_0
        set(value) {
            if (value == field) {
                return
            }
            field = value

            imageAnalyzer?.targetRotation = field
        }

    init {
        // Initialize the camera provider and bind the image analysis use-case
        val cameraProviderFuture = ProcessCameraProvider.getInstance(androidContext)
        // Binding runs on the main executor, so camera and imageAnalyzer stay null until this
        // callback runs and zoom calls before then are ignored.
        cameraProviderFuture.addListener({
                // A handler closed before this runs binds no camera.
                if (isDisposed) return@addListener
                val cameraProvider = cameraProviderFuture.get()

                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                    .build()

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so slow processing
                // lowers the frame rate instead of growing a queue.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setTargetRotation(cameraRotation)
                    .build()

                imageAnalysis.setAnalyzer(captureExecutor) { imageProxy ->
                    // We can't do any host process stuff on the last imageProxy from this point forward.
                    // This means we want to copy the data into a bitmap as soon as possible.
                    val timestamp = CameraFrameTimestamp(imageProxy.imageInfo.timestamp)

                    // The buffer is sized once from the first frame and reused, so every later
                    // frame is assumed to have the same dimensions.
                    var bitmapBuffer = bitmapBuffer
                    if (bitmapBuffer == null) {
                        // Size the buffer to match the input from the camera
                        bitmapBuffer =
                            Bitmap.createBitmap(
                                imageProxy.width,
                                imageProxy.height,
                                Bitmap.Config.ARGB_8888,
                            )
                        this.bitmapBuffer = bitmapBuffer
                    }

                    val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                    // use closes the proxy right after copying, releasing it to the camera before
                    // rotation and callback work runs.
                    imageProxy.use { bitmapBuffer.copyPixelsFromBuffer(imageProxy.planes[0].buffer) }

                    // Create a matrix for rotation
                    val matrix = Matrix().apply {
                        postRotate(rotationDegrees.toFloat())
                    }

                    // The whole buffer is turned, whatever size the camera gives.
                    val rotated = Bitmap.createBitmap(bitmapBuffer, 0, 0, bitmapBuffer.width, bitmapBuffer.height, matrix, false)

                    onNewFrame(rotated, timestamp)
                }
        
                // Store imageAnalyzer so we can refer to it later.
                this.imageAnalyzer = imageAnalysis
        
                // Must unbind the use-cases before rebinding them.
                cameraProvider.unbindAll()
        
        
                // Create a new scoped camera lifecycle.
                cameraLifecycle = MyLifecycleOwner()
        
                // A variable number of use-cases can be passed here - 
                // imageCapture, imageAnalysis, preview, etc.
                this.camera = cameraProvider.bindToLifecycle(cameraLifecycle, cameraSelector, imageAnalysis)

                cameraLifecycle.start()
            }, ContextCompat.getMainExecutor(androidContext)
        )
    }

    /**
     * Repeated calls are no-ops; the lifecycle is stopped on the main thread because CameraX
     * lifecycle changes must run there.
     */
    override fun close() {
        if (isDisposed) {
            return
        }
        isDisposed = true

        ContextCompat.getMainExecutor(androidContext).execute {
            // Not yet set when close came before the camera was bound.
            if (::cameraLifecycle.isInitialized) cameraLifecycle.stop()
        }
    }

    fun handleZoomGesture(pinchScale: Float) {
        setZoom(pinchScale)
    }

    /**
     * Only a finished gesture commits its ratio as the base, so intermediate pinch scales multiply
     * the zoom from the gesture start instead of compounding.
     */
    fun handleZoomGestureEnded(pinchScale: Float) {
        val newZoom = setZoom(pinchScale)
        latestSubmittedZoomFactor = newZoom
    }

    private fun setZoom(pinchScale: Float): Float {
        val c = camera ?: return latestSubmittedZoomFactor
        val zoomState = c.cameraInfo.zoomState.value ?: return latestSubmittedZoomFactor
        
        // Note that different camera systems have different maxZoomRatio.
        val maxZoom = min(maxZoomFactor, zoomState.maxZoomRatio)
        
        // Example: base 2x with pinch 1.5 asks for 3x, then it is clamped to the camera's minimum
        // and the lower of 20x and the device maximum.
        val newZoomRatio = MathUtils.clamp(pinchScale * latestSubmittedZoomFactor, zoomState.minZoomRatio, maxZoom)
        
        // Set zoom ratio
        c.cameraControl.setZoomRatio(newZoomRatio)

        return newZoomRatio
    }

    // Lifecycle owner that drives the camera independently of any activity.
    private class MyLifecycleOwner : LifecycleOwner {
        private val lifecycleRegistry = LifecycleRegistry(this)
        override fun getLifecycle(): LifecycleRegistry {
            return lifecycleRegistry
        }

        init {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }

        fun start() {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
        }

        /**
         * Moving to DESTROYED makes CameraX unbind the use cases and release the camera; this
         * owner cannot be started again after that.
         */
        fun stop() {
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
