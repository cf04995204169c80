// Stand-in for CameraX's CameraInfo (the camera is a device; see Camera.kt).
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class CameraInfo internal constructor() {
    internal val mutableZoomState = MutableLiveData(ZoomState(1f, 1f, 8f))

    val zoomState: LiveData<ZoomState> get() = mutableZoomState
}
