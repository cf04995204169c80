/*
 * Synthetic scenes for the tests. Marker colours are read from "class" lines in asset files, and
 * horse and rider poses are built as name-to-point maps, optionally varying by frame. They are
 * drawn as filled discs on black and written as numbered PNG folders that the camera loops
 * through.
 */
package com.eldario.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws what the camera stand-in films: 480x640 scenes with one marker per keypoint, in the colour
 * the placeholder model gives that keypoint class.
 */
object Scenes {
    /**
     * At 30 frames a second, one stride lasts 0.8 s.
     */
    const val HORSE_STRIDE_FRAMES = 24

    /**
     * Each line of the form "class <name> <hex>" becomes name → colour, with the alpha byte forced
     * opaque. The path is relative to the working directory.
     */
    fun markerColors(model: String): Map<String, Int> = File("src/main/assets/$model").readLines()
        .filter { it.startsWith("class ") }
        .associate { line -> line.split(" ").let { it[1] to (0xFF000000.toInt() or it[2].toInt(16)) } }

    /**
     * Both files are read the first time the object is used.
     */
    val horseColors = markerColors("full_horse_170424.tflite")
    val riderColors = markerColors("rider_singlepose.tflite")

    fun draw(markers: Map<String, PointF>, colors: Map<String, Int>, radius: Float): Bitmap {
        val scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(scene)
        canvas.drawColor(Color.BLACK)
        // A marker whose name has no colour throws through getValue. Later markers paint over
        // earlier ones.
        for ((name, point) in markers) canvas.drawCircle(point.x, point.y, radius, Paint().apply { color = colors.getValue(name) })
        return scene
    }

    /** A horse facing left inside the estimator's crop region, its legs swinging once a stride. */
    fun horse(frame: Int): Map<String, PointF> {
        // The phase completes one cycle every 24 frames. The hind legs run half a cycle behind the
        // front legs, with amplitude 20 against 25.
        val phase = 2 * PI * frame / HORSE_STRIDE_FRAMES
        val front = 25.0 * sin(phase)
        val hind = 20.0 * sin(phase + PI)
        val pose = mutableMapOf(
            "EAR" to PointF(200f, 245f), "MOUTH" to PointF(150f, 318f), "EYE" to PointF(178f, 265f),
            "NOSE" to PointF(140f, 295f), "OUTSIDE_EYE" to PointF(205f, 275f), "OUTSIDE_NOSE" to PointF(175f, 330f),
            "WITHERS" to PointF(262f, 330f), "CROUP" to PointF(400f, 328f), "TAIL" to PointF(435f, 355f),
            "ELBOW" to PointF(270f, 400f), "STIFLE" to PointF(400f, 400f),
        )
        fun leg(root: PointF, angle: Double, names: List<String>) {
            // The upper segment is 55 px long at the given angle from vertical. The next point
            // drops 40 px and shifts by half the angle, and the last sits 20 px lower. At angle 0
            // from (270, 400) this gives (270, 455), (270, 495) and (270, 515).
            val upper = PointF(root.x + 55 * sin(Math.toRadians(angle)).toFloat(), root.y + 55 * cos(Math.toRadians(angle)).toFloat())
            val lower = PointF(upper.x + 40 * sin(Math.toRadians(angle / 2)).toFloat(), upper.y + 40f)
            pose[names[0]] = upper
            pose[names[1]] = lower
            pose[names[2]] = PointF(lower.x, lower.y + 20f)
        }
        // The outer legs hang from ELBOW and STIFLE, and the inner legs from roots 30 px closer to
        // the middle.
        leg(PointF(270f, 400f), front, listOf("KNEE", "FETLOCK", "HOOF"))
        leg(PointF(300f, 400f), front, listOf("KNEE_INSIDE", "FETLOCK_INSIDE", "HOOF_INSIDE"))
        leg(PointF(400f, 400f), hind, listOf("HOCK", "FETLOCK_HIND", "HOOF_HIND"))
        leg(PointF(370f, 400f), hind, listOf("HOCK_INSIDE", "FETLOCK_HIND_INSIDE", "HOOF_HIND_INSIDE"))
        return pose
    }

    /** A rider seen from the left, the far side hidden but for shoulder and hip, the hand moving. */
    fun rider(frame: Int): Map<String, PointF> {
        // The wrist swings ±10 px over a 20-frame period, and the ankle swings half as far.
        val swing = 10f * sin(2 * PI * frame / 20).toFloat()
        return mapOf(
            "NOSE" to PointF(205f, 150f), "LEFT_EYE" to PointF(230f, 125f), "LEFT_EAR" to PointF(262f, 135f),
            "LEFT_SHOULDER" to PointF(250f, 200f), "RIGHT_SHOULDER" to PointF(275f, 205f),
            "LEFT_ELBOW" to PointF(240f, 280f), "LEFT_WRIST" to PointF(200f + swing, 320f),
            "LEFT_HIP" to PointF(260f, 360f), "RIGHT_HIP" to PointF(285f, 365f),
            "LEFT_KNEE" to PointF(200f, 430f), "LEFT_ANKLE" to PointF(215f + swing / 2, 520f),
        )
    }

    /** Writes frames 0 until count of a pose as the camera's scene folder, under target/scenes. */
    fun writeFolder(name: String, count: Int, colors: Map<String, Int>, radius: Float, pose: (Int) -> Map<String, PointF>): File {
        // Clearing the folder first keeps frames from earlier runs out. The three-digit padding
        // makes name order match frame order, which the camera sorts by.
        val folder = File("target/scenes/$name").apply { deleteRecursively(); mkdirs() }
        for (frame in 0 until count) {
            File(folder, "scene%03d.png".format(frame)).outputStream().use {
                draw(pose(frame), colors, radius).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
        return folder
    }

    /** The default scene folders, target/scenes/horse and target/scenes/rider. */
    fun writeHorseFolder() = writeFolder("horse", HORSE_STRIDE_FRAMES, horseColors, 5f, ::horse)
    /**
     * 20 frames are exactly one period of the rider's swing, so the looped folder plays without a
     * jump.
     */
    fun writeRiderFolder() = writeFolder("rider", 20, riderColors, 8f, ::rider)
}
