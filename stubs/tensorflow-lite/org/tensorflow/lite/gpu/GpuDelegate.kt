// Stand-in for TensorFlow Lite's GpuDelegate: there is no GPU on these machines (see
// CompatibilityList), so nothing creates one here.
package org.tensorflow.lite.gpu

class GpuDelegate(options: Options) : org.tensorflow.lite.Delegate {
    /**
     * A fixed zero handle, unlike TensorFlow Lite, whose delegate wraps a native one.
     */
    override fun getNativeHandle() = 0L

    class Options {
        fun setPrecisionLossAllowed(precisionLossAllowed: Boolean) = this
    }
}
