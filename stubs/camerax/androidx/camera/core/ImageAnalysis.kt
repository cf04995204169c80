// Stand-in for CameraX's ImageAnalysis (the camera is a device; see Camera.kt). It always gives
// RGBA frames and keeps only the latest one.
package androidx.camera.core

import android.view.Surface
import java.util.concurrent.Executor

class ImageAnalysis private constructor(@Volatile var targetRotation: Int) {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        private var targetRotation = Surface.ROTATION_0

        /**
         * These three setters ignore their argument, unlike CameraX, which applies each.
         */
        fun setTargetAspectRatio(aspectRatio: Int) = this

        fun setBackpressureStrategy(strategy: Int) = this

        fun setOutputImageFormat(format: Int) = this

        fun setTargetRotation(rotation: Int) = apply { targetRotation = rotation }

        fun build() = ImageAnalysis(targetRotation)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
