/*
 * Runs a TensorFlow Lite detection model on a frame and turns its detections into a HorseBody of
 * per-part keypoints with an overall score. create maps the model file and builds an Interpreter,
 * keeping its options so close can release any delegates. estimateHorsePose crops the frame to a
 * square region fixed on the first call, resizes it to the model input, runs inference, and maps
 * each detection's box back into full-frame pixels. The crop region persists between calls until
 * close resets it.
 */
package com.eldario.app.ml.horses

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

class HorsePoseEstimator private constructor(private val interpreter: Interpreter, private val options: Interpreter.Options) {
    companion object {
        private const val CPU_NUM_THREADS = 4

        private const val TFLITE_FILENAME = "full_horse_170424.tflite"

        fun create(context: Context): HorsePoseEstimator {
            val modelBuffer = FileUtil.loadMappedFile(context, TFLITE_FILENAME)
            val options = interpreterOptions()

            return HorsePoseEstimator(
                Interpreter(modelBuffer, options),
                options,
            )
        }

        /* Uses the GPU delegate when CompatibilityList reports support,
         * otherwise runs on the CPU. RiderPoseEstimator makes the same choice.
         */
        fun interpreterOptions(): Interpreter.Options {
            val options = Interpreter.Options()
            val compatList = CompatibilityList()
            if (compatList.isDelegateSupportedOnThisDevice) { // if the device has a supported GPU, add the GPU delegate
                val delegateOptions = compatList.bestOptionsForThisDevice.apply {
                    setPrecisionLossAllowed(false)
                }

                val gpuDelegate = GpuDelegate(delegateOptions)
                options.addDelegate(gpuDelegate)
            } else {
                // if the GPU is not supported, run on (4) threads
                options.setNumThreads(CPU_NUM_THREADS)
            }
            return options
        }
    }

    /**
     * Input size is read from the model's first input tensor at construction, taking dimensions 1
     * and 2 of its shape.
     */
    private val inputWidth: Int =
        interpreter.getInputTensor(0).shape()[1]

    private val inputHeight: Int =
        interpreter.getInputTensor(0).shape()[2]

    /**
     * Output shapes are read once so that each call can allocate matching output buffers; output
     * 1's second dimension also gives the detection count.
     */
    private var outputShape1: IntArray = interpreter.getOutputTensor(0).shape()
    private var outputShape2: IntArray = interpreter.getOutputTensor(1).shape()
    private var outputShape3: IntArray = interpreter.getOutputTensor(2).shape()
    private var outputShape4: IntArray = interpreter.getOutputTensor(3).shape()

    /**
     * Crop region in fractions of the frame size, set from the first frame's dimensions and reused
     * for every later frame until close clears it.
     */
    private var cropRegion: RectF? = null

    // Runs a pose estimation on the processed, cropped frame
    fun estimateHorsePose(bitmap: Bitmap): HorseBody {
        val keypointCount = outputShape2[1]
        cropRegion = cropRegion ?: initRectF(bitmap.width, bitmap.height)

        val cropRect = cropRegion?.let { regionOfInterest ->
            RectF(
                regionOfInterest.left * bitmap.width,
                regionOfInterest.top * bitmap.height,
                regionOfInterest.right * bitmap.width,
                regionOfInterest.bottom * bitmap.height
            )
        }

        val croppedBitmap = Bitmap.createBitmap(
            cropRect!!.width().toInt(),
            cropRect.height().toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(croppedBitmap)
        // Drawing at the negated origin places cropRect's top-left at (0, 0); where cropRect
        // extends past the source frame, no source pixels are drawn.
        canvas.drawBitmap(bitmap, -cropRect.left, -cropRect.top, null)

        val processedImage = processInputImage(croppedBitmap, inputWidth, inputHeight)

        // Outputs
        val outputFeature0 = TensorBuffer.createFixedSize(outputShape1, DataType.FLOAT32)
        val outputFeature1 = TensorBuffer.createFixedSize(outputShape2, DataType.FLOAT32)
        val outputFeature2 = TensorBuffer.createFixedSize(outputShape3, DataType.FLOAT32)
        val outputFeature3 = TensorBuffer.createFixedSize(outputShape4, DataType.FLOAT32)

        val widthRatio =
            croppedBitmap.width.toFloat() / inputWidth
        val heightRatio =
            croppedBitmap.height.toFloat() / inputHeight

        // Outputs to pass into the interpreter
        val outputMap = mapOf(
            0 to outputFeature0.buffer.rewind(),
            1 to outputFeature1.buffer.rewind(),
            2 to outputFeature2.buffer.rewind(),
            3 to outputFeature3.buffer.rewind()
        )

        // Run inference with multiple inputs and outputs
        interpreter.runForMultipleInputsOutputs(arrayOf(processedImage.buffer), outputMap)
        // Output 0 holds one score per detection, output 1 four box values per detection, and
        // output 3 a class value per detection that indexes HorseBodyPart.entries.
        val scores: FloatArray = outputFeature0.floatArray
        val boxes: FloatArray = outputFeature1.floatArray
        val classes: FloatArray = outputFeature3.floatArray

        var totalScore = 0f

        val parts = HorseBodyPart.entries

        // Lines to map individual keypoint indexes to HorseBodyParts
        val keypoints: Array<HorseBodyKeypoint?> = arrayOfNulls(parts.size)

        // Process the outputs
        for (keypointIndex in 0 until keypointCount) {
            // Take each individual output at a specific index and multiply with the ratios
            val keypointPositionY = (boxes[keypointIndex * 4 + 0]
                    * inputHeight * heightRatio)
            // Box floats are read as y, x, y, x; a normalized value times the input size times the
            // ratio is that fraction of the cropped bitmap, e.g. 0.5 on a 1440-pixel crop gives
            // 720.
            val keypointPositionX = (boxes[keypointIndex * 4 + 1]
                    * inputWidth * widthRatio)
            val keypointShiftY = (boxes[keypointIndex * 4 + 2]
                    * inputHeight * heightRatio)
            val keypointShiftX = (boxes[keypointIndex * 4 + 3]
                    * inputWidth * widthRatio)
            val keypointScore = scores[keypointIndex]
            val partIndex = classes[keypointIndex].toInt()

            // Map positions to the correct body part index
            if (keypoints[partIndex] == null) {
                val part = parts[partIndex]
                // The keypoint is the midpoint of the two box corners, shifted by the crop origin
                // into full-frame pixels; e.g. y values 700 and 740 give 720, and with
                // cropRect.top at -45 the point lands at 675.
                keypoints[partIndex] = HorseBodyKeypoint(
                    part, PointF(
                        (keypointPositionX + keypointShiftX) / 2.0f + cropRect.left,
                        (keypointPositionY + keypointShiftY) / 2.0f + cropRect.top
                    ),
                    keypointScore
                )
                if (part == HorseBodyPart.EYE || part == HorseBodyPart.NOSE || part == HorseBodyPart.WITHERS) {
                    totalScore += keypointScore
                }
            }
        }

        // The sum is always divided by 3, so a missing part counts as zero: eye 0.9 and nose 0.6
        // with no withers give 0.5.
        return HorseBody(keypoints, totalScore / 3.0f)
    }

    // Closes the interpreter, then the GPU delegate it ran on, and resets the crop region
    fun close() {
        interpreter.close()
        options.delegates.forEach { it.close() }
        cropRegion = null
    }

    // Preprocesses the bitmap (square crop/pad, resize and convert to TensorImage)
    private fun processInputImage(bitmap: Bitmap, width: Int, height: Int): TensorImage {
        // ResizeWithCropOrPadOp center-crops to a square of the shorter side, so a non-square crop
        // loses its outer edges before the bilinear resize to the model input.
        val padSize = if (bitmap.height <= bitmap.width) bitmap.height else bitmap.width

        val imageProcessor = ImageProcessor.Builder()
            .add(ResizeWithCropOrPadOp(padSize, padSize))
            .add(ResizeOp(width, height, ResizeOp.ResizeMethod.BILINEAR))
            .build()

        var tensorImage = TensorImage(DataType.FLOAT32)
        tensorImage.load(bitmap)
        tensorImage = imageProcessor.process(tensorImage)

        return tensorImage
    }

    // Initializes the crop region based on the original dimensions
    private fun initRectF(width: Int, height: Int): RectF {
        // Horizontally the region spans 0.25 to 1.0 of the width, and the vertical fractions make
        // its pixel height 0.75 of the width too, so it is square. For 1920x1080, startY is about
        // -0.042 and endY about 1.292, i.e. rows -45 to 1395: a 1440-pixel square from column 480
        // that overhangs the frame's top and bottom.
        val imageWidth = width.toFloat()
        val imageHeight = height.toFloat()

        val cropSize = 0.75f

        val startX = 1 - cropSize
        val startY = (imageHeight / 2f - imageWidth / 2f) * cropSize / imageHeight + 0.25f
        val endX = cropSize + startX
        val endY = imageWidth / imageHeight * cropSize + startY

        return RectF(startX, startY, endX, endY)
    }
}
