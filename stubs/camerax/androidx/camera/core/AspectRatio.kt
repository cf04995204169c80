// Stand-in for CameraX's AspectRatio (the camera is a device; see Camera.kt).
package androidx.camera.core

object AspectRatio {
    const val RATIO_4_3 = 0
}
