// Stand-in for TensorFlow Lite's Interpreter: no served build of its runtime loads on this JVM.
// It reads a placeholder model (src/main/assets/*.tflite: the input shape, the output shapes and
// one marker colour per keypoint class) and finds each class in the input image as the centroid of
// the pixels near its marker colour, with score 1 for a few such pixels and 0 for none. Four outputs
// are written as a detection model's (scores [1,N], boxes [1,N,4] as ymin,xmin,ymax,xmax
// normalised, count [1], classes [1,N]; found classes first, best first); one output as a single
// pose [1,1,K,3] of (y, x, score) normalised to the input.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlin.math.abs
import kotlin.math.min

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {
    class Options {
        val delegates = mutableListOf<Delegate>()

        /**
         * Delegates are stored but never used in this stub, while TensorFlow Lite applies them to
         * the model.
         */
        fun addDelegate(delegate: Delegate) = apply { delegates.add(delegate) }

        /**
         * The thread count is ignored here, while TensorFlow Lite uses it for inference.
         */
        fun setNumThreads(numThreads: Int) = this
    }

    class ModelTensor(private val shape: IntArray) {
        fun shape() = shape
    }

    private class Keypoint(val classIndex: Int, val x: Float, val y: Float, val score: Float)

    private val inputShape: IntArray
    private val outputShapes = mutableListOf<IntArray>()
    private val markerColors = mutableListOf<Int>()

    init {
        val text = StandardCharsets.UTF_8.decode(model.duplicate().apply { rewind() }).toString()
        var input: IntArray? = null
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "input" -> input = words.drop(1).map { it.toInt() }.toIntArray()
                "output" -> outputShapes.add(words.drop(1).map { it.toInt() }.toIntArray())
                "class" -> markerColors.add(words[2].toInt(16))
                else -> throw IllegalArgumentException("Not a placeholder model line: $line")
            }
        }
        inputShape = input ?: throw IllegalArgumentException("The placeholder model has no input shape")
    }

    /**
     * Any index gives the single input's shape here, where TensorFlow Lite throws for an index out
     * of range.
     */
    fun getInputTensor(index: Int) = ModelTensor(inputShape)

    fun getOutputTensor(index: Int) = ModelTensor(outputShapes[index])

    fun run(input: Any, output: Any) = runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to output))

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        val keypoints = findMarkers(inputs[0] as ByteBuffer)
        val floatOutputs = outputs.mapValues { (_, output) ->
            val buffer = output as ByteBuffer
            buffer.duplicate().order(buffer.order()).apply { rewind() }.asFloatBuffer()
        }
        if (outputShapes.size == 1) {
            for (keypoint in keypoints) floatOutputs.getValue(0).put(floatArrayOf(keypoint.y, keypoint.x, keypoint.score))
            return
        }
        val detections = keypoints.filter { it.score > 0f }.sortedByDescending { it.score }
        for (keypoint in detections) {
            floatOutputs.getValue(0).put(keypoint.score)
            floatOutputs.getValue(1).put(floatArrayOf(keypoint.y - BOX_HALF_SIZE, keypoint.x - BOX_HALF_SIZE, keypoint.y + BOX_HALF_SIZE, keypoint.x + BOX_HALF_SIZE))
            floatOutputs.getValue(3).put(keypoint.classIndex.toFloat())
        }
        floatOutputs.getValue(2).put(detections.size.toFloat())
    }

    private fun findMarkers(input: ByteBuffer): List<Keypoint> {
        val height = inputShape[1]
        val width = inputShape[2]
        val pixels = input.duplicate().order(input.order()).apply { rewind() }
        val isFloat = pixels.remaining() == width * height * 3 * 4
        val floats = pixels.asFloatBuffer()
        val count = IntArray(markerColors.size)
        val sumX = DoubleArray(markerColors.size)
        val sumY = DoubleArray(markerColors.size)
        for (i in 0 until width * height) {
            val rgb = IntArray(3) { channel ->
                if (isFloat) floats.get(i * 3 + channel).toInt() else pixels.get(i * 3 + channel).toInt() and 0xFF
            }
            val classIndex = markerColors.indexOfFirst { color ->
                abs(rgb[0] - (color shr 16 and 0xFF)) <= COLOR_TOLERANCE &&
                    abs(rgb[1] - (color shr 8 and 0xFF)) <= COLOR_TOLERANCE &&
                    abs(rgb[2] - (color and 0xFF)) <= COLOR_TOLERANCE
            }
            if (classIndex < 0) continue
            count[classIndex]++
            sumX[classIndex] += i % width + 0.5
            sumY[classIndex] += i / width + 0.5
        }
        return markerColors.indices.map { c ->
            if (count[c] == 0) Keypoint(c, 0f, 0f, 0f)
            else Keypoint(c, (sumX[c] / count[c] / width).toFloat(), (sumY[c] / count[c] / height).toFloat(), min(1f, count[c] / FULL_SCORE_PIXELS))
        }
    }

    override fun close() = Unit

    private companion object {
        const val COLOR_TOLERANCE = 40
        const val FULL_SCORE_PIXELS = 4f
        const val BOX_HALF_SIZE = 0.01f
    }
}
