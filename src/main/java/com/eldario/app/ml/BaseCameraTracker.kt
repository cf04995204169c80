package com.eldario.app.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.Log
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.bytedeco.javacv.FFmpegFrameRecorder

/**
 * Base class for all camera trackers (rider/horse).
 *
 * Wraps [CameraHandler] and drives the heavy ML work on a dedicated background thread.
 */
abstract class BaseCameraTracker(protected val androidContext: Context) : AutoCloseable {
  protected var videoFileRecorder: VideoFileRecorder? = null
  var surfaceView: SurfaceView? = null
  var isColoredPreview = false
  var fpsChangeListener: ((fps: Int) -> Unit)? = null

  private var cameraExecutorService: ExecutorService? = null
  private var cameraHandler: CameraHandler? = null
  private var fpsCounter: FpsCounter? = null
  private var deviceOrientationListener: DeviceOrientationListener? = null
  /**
   * Defaults to 30 until the counter reports, so a recording started before the first report is
   * created with 30 as its tracking rate.
   */
  private var lastFps: Int = 30
  private var isDisposed: Boolean = false

  @Volatile
  private var isSurfaceViewAlive: Boolean = false

  private val lock = Any()

  @Throws(InterruptedException::class, ExecutionException::class)
  fun start() {
    // onScale returns false so the detector keeps measuring scaleFactor against the gesture's
    // start span rather than the previous event, which makes each handleZoomGesture call relative
    // to where the pinch began.
    val scaleGestureDetector = ScaleGestureDetector(androidContext, object : ScaleGestureDetector.OnScaleGestureListener {
      override fun onScale(detector: ScaleGestureDetector): Boolean {
        cameraHandler?.handleZoomGesture(detector.scaleFactor)
        return false
      }

      override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        cameraHandler?.handleZoomGesture(detector.scaleFactor)
        return true
      }

      override fun onScaleEnd(detector: ScaleGestureDetector) {
        cameraHandler?.handleZoomGestureEnded(detector.scaleFactor)
      }
    })

    val localSurfaceView = SurfaceView(androidContext)
    localSurfaceView.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) {
        isSurfaceViewAlive = true
      }

      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

      // Frames keep arriving after the surface goes away; clearing this flag makes
      // drawOnSurfaceView skip them instead of locking a dead surface.
      override fun surfaceDestroyed(holder: SurfaceHolder) {
        isSurfaceViewAlive = false
      }
    })
    localSurfaceView.setOnTouchListener { _, event -> scaleGestureDetector.onTouchEvent(event) }
    surfaceView = localSurfaceView

    fpsCounter = FpsCounter.create { fps ->
      lastFps = fps
      fpsChangeListener?.invoke(fps)
    }

    deviceOrientationListener = DeviceOrientationListener(androidContext) { orientationListener ->
      cameraHandler?.cameraRotation = orientationListener.surfaceOrientation
    }
    deviceOrientationListener?.startUpdating()

    // One thread, so initML and every frame callback run in order and never overlap.
    val executorService = Executors.newSingleThreadExecutor()
    cameraExecutorService = executorService

    /**
     * Initialize ML on our background thread and wait for it to be done.
     */
    executorService.submit { initML() }.get()

    /** Now our executor service is ready to receive callbacks from the camera handler */
    cameraHandler = CameraHandler(androidContext, executorService) { frame, timestamp ->
      synchronized(lock) {
        // Checked under the same lock that close takes, so no frame is handled once close has
        // begun tearing down the subclass resources.
        if (isDisposed) return@synchronized
        fpsCounter?.onNewFrame()
        handleNewFrame(frame, timestamp)
      }
    }
  }

  /**
   * Initialize the ML model and other resources.
   *
   * Implementation notice:
   * - ALWAYS CALL FROM AN EXECUTOR THREAD (initML will be called from cameraExecutorService's thread)
   */
  abstract fun initML()

  /**
   * Handle a new frame from the camera.
   *
   * Implementation notice:
   * - ALWAYS CALL FROM AN EXECUTOR THREAD (handleNewFrame will be called from cameraExecutorService's thread)
   * - ALWAYS REDRAW FRAME ON THE SURFACE VIEW
   */
  abstract fun handleNewFrame(bitmap: Bitmap, frameTime: CameraFrameTimestamp)

  /**
   * Handle the start of recording (to start collecting metrics).
   *
   * Implementation notice:
   * - For now, IT WON'T BE CALLED FROM AN EXECUTOR THREAD (handleRecordingStarted will be called from the caller thread)
   */
  abstract fun handleRecordingStarted()

  /**
   * Handle the stop of recording (to stop collecting metrics).
   *
   * Implementation notice:
   * - For now, IT WON'T BE CALLED FROM AN EXECUTOR THREAD (handleRecordingStopped will be called from the caller thread)
   */
  abstract fun handleRecordingStopped()

  /**
   * Get the recorded metrics from the last recording.
   *
   * Implementation notice:
   * - For now, IT WON'T BE CALLED FROM AN EXECUTOR THREAD (getRecordedMetrics can be called from the caller thread)
   */
  @Throws(BlackdogException::class)
  abstract fun getRecordedMetrics(): WritableMap

  /**
   * Close the subclass resources (see [close]).
   *
   * Called after the camera is closed and before the executor service is shut down.
   */
  abstract fun closeAfterCameraStopped()

  @Throws(BlackdogException::class, FFmpegFrameRecorder.Exception::class)
  fun startRecording(videoPath: String) {
    synchronized(lock) {
      if (videoFileRecorder != null) throw BlackdogException(BlackdogErrorCode.INVALID_STATE, "Recording is already in progress")
      // Created before handleRecordingStarted and under the frame lock, so the first frame that
      // sees this recorder comes after the start hook has run.
      videoFileRecorder = VideoFileRecorder(
        recordingFile = videoPath,
        fps = lastFps
      )
      // Call it from the caller thread BEFORE the first frame appears for this recording
      handleRecordingStarted()
    }
  }

  @Throws(BlackdogException::class, FFmpegFrameRecorder.Exception::class)
  fun stopRecording(): WritableMap {
    synchronized(lock) {
      val recorder = videoFileRecorder ?: throw BlackdogException(BlackdogErrorCode.INVALID_STATE, "Not currently recording")
      // Cleared before stopping the recorder, so the recorder is detached even if stopping it
      // throws.
      videoFileRecorder = null
      recorder.stopRecording()

      // Metrics are read before handleRecordingStopped, which may reset the data they come from.
      val metrics = getRecordedMetrics()
      // Call it from the caller thread AFTER the last frame appeared for this recording
      handleRecordingStopped()

      return Arguments.createMap().apply {
        putString("durationMillis", recorder.getVideoDurationMilliseconds())
        putMap("metrics", metrics)
      }
    }
  }

  @Throws(FFmpegFrameRecorder.Exception::class)
  override fun close() {
    synchronized(lock) {
      // A second close returns here, so teardown runs at most once.
      if (isDisposed) return
      isDisposed = true
      // 1. Stop the recording; an error from it is thrown again once the rest is released
      val recordingStopError = runCatching { videoFileRecorder?.stopRecording() }.exceptionOrNull()
      videoFileRecorder = null
      // 2. Close the camera and other resources WITHOUT closing the executor service
      cameraHandler?.close()
      cameraHandler = null
      closeAfterCameraStopped()
      surfaceView = null
      // 3. We CAN close the executor service now
      cameraExecutorService?.shutdown()
      cameraExecutorService = null
      // 4. Stop the FPS counter and the orientation listener
      fpsCounter?.stop()
      fpsCounter = null
      deviceOrientationListener?.close()
      recordingStopError?.let { throw it }
    }
  }

  protected fun redrawCameraPreview(cameraPreviewBitmap: Bitmap) {
    drawOnSurfaceView({ canvas ->
      val scale = maxOf(
        canvas.width.toFloat() / cameraPreviewBitmap.width.toFloat(),
        canvas.height.toFloat() / cameraPreviewBitmap.height.toFloat(),
      )
      // Half of the cropped width is trimmed from each side to keep the crop centered.
      val srcLeft = (cameraPreviewBitmap.width.toFloat() - (canvas.width.toFloat() / scale)) / 2f
      val srcTop = (cameraPreviewBitmap.height.toFloat() - (canvas.height.toFloat() / scale)) / 2f
      canvas.drawBitmap(
        cameraPreviewBitmap,
        Rect(srcLeft.roundToInt(), srcTop.roundToInt(), cameraPreviewBitmap.width - srcLeft.roundToInt(), cameraPreviewBitmap.height - srcTop.roundToInt()),
        Rect(0, 0, canvas.width, canvas.height),
        null
      )
    })
  }

  private fun drawOnSurfaceView(drawFunction: (Canvas) -> Unit) {
    // This runs on the executor thread without the lock check, so the flags are read again right
    // before drawing.
    if (isDisposed) return
    if (!isSurfaceViewAlive) return
    val currentSurfaceView = surfaceView ?: throw BlackdogException(BlackdogErrorCode.INVALID_STATE, "SurfaceView is not initialized")
    val localSurfaceViewHolder = currentSurfaceView.holder
    val canvas: Canvas? = localSurfaceViewHolder.lockCanvas()
    if (canvas == null) {
      Log.d(TAG, "SurfaceView isn't mounted")
      return
    }
    try {
      drawFunction(canvas)
      localSurfaceViewHolder.unlockCanvasAndPost(canvas)
    } catch (e: IllegalStateException) {
      // The surface can be released between lockCanvas and unlockCanvasAndPost; only that race is
      // ignored, and every other IllegalStateException is rethrown.
      if (e.message?.contains("Surface has already been released", ignoreCase = true) == true) {
        return
      }
      throw e
    }
  }

  companion object {
    private const val TAG = "BaseCameraTracker"
  }
}
