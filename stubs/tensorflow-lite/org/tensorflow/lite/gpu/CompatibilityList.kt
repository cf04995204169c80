// Stand-in for TensorFlow Lite's GPU CompatibilityList: there is no GPU on these machines.
package org.tensorflow.lite.gpu

class CompatibilityList {
    val isDelegateSupportedOnThisDevice = false

    val bestOptionsForThisDevice get() = GpuDelegate.Options()
}
