// Stand-in for CameraX's CameraSelector (the camera is a device; see Camera.kt). There is one
// camera, the back one.
package androidx.camera.core

class CameraSelector private constructor() {
    class Builder {
        /**
         * The lens is ignored here, while CameraX filters cameras by it.
         */
        fun requireLensFacing(lensFacing: Int) = this

        fun build() = CameraSelector()
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}
