// Stand-in for CameraX's ZoomState (the camera is a device; see Camera.kt).
package androidx.camera.core

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)
