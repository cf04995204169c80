// Stand-in for CameraX's CameraControl (the camera is a device; see Camera.kt).
package androidx.camera.core

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class CameraControl internal constructor(private val cameraInfo: CameraInfo) {
    /** Takes the ratio within the zoom state's range; the camera then films the centre of the scene. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void?> {
        // Clamps out-of-range ratios, where CameraX fails the returned future.
        val state = cameraInfo.mutableZoomState.value!!
        cameraInfo.mutableZoomState.setValue(ZoomState(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.minZoomRatio, state.maxZoomRatio))
        return Futures.immediateVoidFuture()
    }
}
