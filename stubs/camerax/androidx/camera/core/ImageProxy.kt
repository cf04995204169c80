// Stand-in for CameraX's ImageProxy (the camera is a device; see Camera.kt).
package androidx.camera.core

import java.nio.ByteBuffer

class ImageProxy internal constructor(
    val width: Int,
    val height: Int,
    val imageInfo: ImageInfo,
    val planes: Array<PlaneProxy>,
    private val onClose: () -> Unit,
) : AutoCloseable {
    class ImageInfo(val timestamp: Long, val rotationDegrees: Int)

    class PlaneProxy(val buffer: ByteBuffer)

    override fun close() = onClose()
}
