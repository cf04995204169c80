// Stand-in for TensorFlow Lite's GpuDelegate: there is no GPU on these machines (see
// CompatibilityList), so nothing creates one here.
package org.tensorflow.lite.gpu

class GpuDelegate(options: Options) {
    class Options {
        fun setPrecisionLossAllowed(precisionLossAllowed: Boolean) = this
    }
}
