// Stand-in for CameraX's ProcessCameraProvider (the camera is a device; see
// androidx/camera/core/Camera.kt).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Unlike CameraX, it ignores the camera selector and lists only bound cameras' infos, where
 * CameraX lists every camera on the device.
 */
class ProcessCameraProvider private constructor() {
    private val boundCameras = mutableListOf<Camera>()

    val availableCameraInfos get() = boundCameras.map { it.cameraInfo }

    fun unbindAll() {
        boundCameras.forEach { it.stopFilming() }
        boundCameras.clear()
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, imageAnalysis: ImageAnalysis): Camera =
        Camera(lifecycleOwner, imageAnalysis).also { boundCameras.add(it) }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
