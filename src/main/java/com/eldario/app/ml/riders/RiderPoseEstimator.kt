package com.eldario.app.ml.riders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import com.eldario.app.ml.horses.HorsePoseEstimator
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

/**
 * Runs the single-pose model, whose one output [1, 1, 17, 3] holds (y, x, score) per keypoint in
 * RiderBodyPart order, normalised to the model input.
 */
class RiderPoseEstimator private constructor(private val interpreter: Interpreter, private val options: Interpreter.Options) {
    companion object {
        private const val TFLITE_FILENAME = "rider_singlepose.tflite"

        fun create(context: Context): RiderPoseEstimator {
            val modelBuffer = FileUtil.loadMappedFile(context, TFLITE_FILENAME)

            val options = HorsePoseEstimator.interpreterOptions()
            return RiderPoseEstimator(Interpreter(modelBuffer, options), options)
        }
    }

    private val inputHeight: Int = interpreter.getInputTensor(0).shape()[1]
    private val inputWidth: Int = interpreter.getInputTensor(0).shape()[2]
    private val outputShape: IntArray = interpreter.getOutputTensor(0).shape()

    /**
     * The whole bitmap is resized to the model input, so normalised coordinates map back by the
     * bitmap's own width and height.
     */
    fun estimateSinglePose(bitmap: Bitmap): RiderBody {
        val imageProcessor = ImageProcessor.Builder()
            .add(ResizeOp(inputHeight, inputWidth, ResizeOp.ResizeMethod.BILINEAR))
            .build()
        val inputImage = imageProcessor.process(TensorImage(DataType.FLOAT32).apply { load(bitmap) })

        val output = TensorBuffer.createFixedSize(outputShape, DataType.FLOAT32)
        interpreter.run(inputImage.buffer, output.buffer.rewind())
        val values = output.floatArray

        val keypointCount = outputShape[2]
        val coordinates = List(keypointCount) { i ->
            PointF(values[i * 3 + 1] * bitmap.width, values[i * 3] * bitmap.height)
        }
        val scores = List(keypointCount) { i -> values[i * 3 + 2] }

        return RiderBody(coordinates, scores, scores.sum() / keypointCount)
    }

    fun close() {
        interpreter.close()
        options.delegates.forEach { it.close() }
    }
}
