/*
 * Draws a tracked horse onto a copy of a frame: a square bounding box sized from the head-to-tail
 * span, a nose-to-eye head line whose color can reflect the head angle, and lines with joint dots
 * for the neck and leg segments. drawOverlay reads keypoints from a HorseBody and the rein and
 * head angle from a HorseBodyMetrics, so metrics for the same body are computed first. The three
 * paints are instance fields reused on every call, and headPaint's color is reassigned each call
 * from getHeadColor.
 */
package com.eldario.app.ml.horses

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

class HorseOverlayRenderer {

    /**
     * MONOTONE draws the box and head line in MONOTONE_COLOR, while COLORFUL uses
     * BOUNDING_BOX_COLOR for the box and picks the head line color from the head angle; neck and
     * limb lines use MONOTONE_COLOR in both modes.
     */
    enum class ColorMode {
        MONOTONE, COLORFUL,
    }

    /**
     * Its color is left unset here and overwritten by every drawOverlay call before use.
     */
    private val headPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = LINE_SIZE
    }

    private val jointPaint = Paint().apply {
        color = JOINT_COLOR
    }

    private val miscLinePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = LINE_SIZE
        color = MONOTONE_COLOR
    }

    companion object {
        private const val DOT_SIZE = 2.0f
        private const val LINE_SIZE = 1.0f
        private const val BOX_LINE_SIZE = 1.0f

        private val MONOTONE_COLOR = Color.parseColor("#665EF3")

        private val BOUNDING_BOX_COLOR = Color.parseColor("#FFFFFF")

        // Head angle indicator colors
        private val HEAD_BEHIND_VERTICAL_COLOR = Color.parseColor("#FFC960")
        private val HEAD_GOOD_COLOR = Color.parseColor("#00C68E")
        private val HEAD_POKING_NOSE_COLOR = Color.parseColor("#FFC960")

        private val JOINT_COLOR = Color.parseColor("#FFFFFF")
        private val NO_VALUE_COLOR = Color.parseColor("#FFFFFF")
    }

    /**
     * Draws an overlay containing a bounding box, the head line and the connecting limb lines.
     * @param backgroundImage image to draw over
     * @param horse tracked horse data
     * @param metrics calculated horse metrics
     * @param colorMode applied color mode
     */
    fun drawOverlay(
        backgroundImage: Bitmap,
        horse: HorseBody,
        metrics: HorseBodyMetrics,
        colorMode: ColorMode
    ): Bitmap {
        // Drawing goes onto a mutable ARGB_8888 copy so the caller's bitmap is not altered; this
        // copy is what every path returns, including the early returns below.
        val canvasSnapshot = backgroundImage.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(canvasSnapshot)

        // Without nose, eye, tail or withers the box cannot be sized, so the copy is returned with
        // no overlay.
        val nose = horse[HorseBodyPart.NOSE] ?: return canvasSnapshot
        val eye = horse[HorseBodyPart.EYE] ?: return canvasSnapshot
        val tail = horse[HorseBodyPart.TAIL] ?: return canvasSnapshot
        val withers = horse[HorseBodyPart.WITHERS] ?: return canvasSnapshot

        val leftRail: Float
        val rightRail: Float

        // Rails are the head-side and tail-side x extents: on LEFT rein the head is on the left,
        // so the left rail is the leftmost of eye and nose, and any other rein mirrors this.
        when (metrics.rein) {
            HorseRein.LEFT -> {
                leftRail = min(eye.x, nose.x)
                rightRail = tail.x
            }
            else -> {
                leftRail = tail.x
                rightRail = max(eye.x, nose.x)
            }
        }

        // For example, on LEFT rein with nose.x 80, eye.x 100 and tail.x 500, railDistance is 420,
        // the head margin 54.6 and the tail margin 109.2, giving boxLeft 25.4 and, on a
        // 640-pixel-wide image, boxRight 609.2.
        val railDistance = rightRail - leftRail
        // The tail side gets twice the margin of the head side
        val headMargin = 0.13f * railDistance
        val tailMargin = railDistance * 0.26f
        val leftMargin: Float
        val rightMargin: Float
        if (metrics.rein == HorseRein.LEFT) {
            leftMargin = headMargin
            rightMargin = tailMargin
        } else {
            leftMargin = tailMargin
            rightMargin = headMargin
        }
        // Only the left and right edges are clamped to one pixel inside the image; the top and
        // bottom are not clamped and may fall outside the bitmap.
        val boxLeft = max(leftRail - leftMargin, 1.0f)
        val boxRight = min(rightRail + rightMargin, backgroundImage.width - 1.0f)

        /* The box is square: its height equals its width,
         *  and its top sits 0.3 * width above the withers.
         */
        val boundingBoxWidth = boxRight - boxLeft
        val boundingBoxTop = withers.y - boundingBoxWidth * 0.3f
        val boundingBoxBottom = boundingBoxTop + boundingBoxWidth

        val boxPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = BOX_LINE_SIZE
            color = if (colorMode == ColorMode.COLORFUL) {
                BOUNDING_BOX_COLOR
            } else {
                MONOTONE_COLOR
            }
        }
        val boundingBoxRect = RectF(boxLeft, boundingBoxTop, boxRight, boundingBoxBottom)
        canvas.drawRoundRect(boundingBoxRect, 2.0f, 2.0f, boxPaint)

        headPaint.color = getHeadColor(metrics, colorMode)

        canvas.drawLine(nose.x, nose.y, eye.x, eye.y, headPaint)
        canvas.drawCircle(nose.x, nose.y, DOT_SIZE, jointPaint)
        canvas.drawCircle(eye.x, eye.y, DOT_SIZE, jointPaint)

        val ear = horse[HorseBodyPart.EAR]
        val elbow = horse[HorseBodyPart.ELBOW]
        val knee = horse[HorseBodyPart.KNEE]
        val stifle = horse[HorseBodyPart.STIFLE]
        val hock = horse[HorseBodyPart.HOCK]
        val fetlock = horse[HorseBodyPart.FETLOCK]
        val fetlockHind = horse[HorseBodyPart.FETLOCK_HIND]

        // Each segment is drawn only when both its endpoints were tracked; withers is already
        // known to be non-null from the checks above.
        if (ear != null) {
            canvas.drawLine(withers.x, withers.y, ear.x, ear.y, miscLinePaint)
            canvas.drawCircle(withers.x, withers.y, DOT_SIZE, jointPaint)
            canvas.drawCircle(ear.x, ear.y, DOT_SIZE, jointPaint)
        }
        if (elbow != null && knee != null) {
            canvas.drawLine(elbow.x, elbow.y, knee.x, knee.y, miscLinePaint)
            canvas.drawCircle(elbow.x, elbow.y, DOT_SIZE, jointPaint)
            canvas.drawCircle(knee.x, knee.y, DOT_SIZE, jointPaint)
        }
        if (stifle != null && hock != null) {
            canvas.drawLine(stifle.x, stifle.y, hock.x, hock.y, miscLinePaint)
            canvas.drawCircle(stifle.x, stifle.y, DOT_SIZE, jointPaint)
            canvas.drawCircle(hock.x, hock.y, DOT_SIZE, jointPaint)
        }
        if (fetlock != null && knee != null) {
            canvas.drawLine(fetlock.x, fetlock.y, knee.x, knee.y, miscLinePaint)
            canvas.drawCircle(fetlock.x, fetlock.y, DOT_SIZE, jointPaint)
            canvas.drawCircle(knee.x, knee.y, DOT_SIZE, jointPaint)
        }
        if (fetlockHind != null && hock != null) {
            canvas.drawLine(fetlockHind.x, fetlockHind.y, hock.x, hock.y, miscLinePaint)
            canvas.drawCircle(fetlockHind.x, fetlockHind.y, DOT_SIZE, jointPaint)
            canvas.drawCircle(hock.x, hock.y, DOT_SIZE, jointPaint)
        }

        return canvasSnapshot
    }

    /**
     * In COLORFUL mode the head angle is banded by the HorseTrackingConstants thresholds: below -5
     * degrees gives the behind-vertical color, above 25 the poking-nose color, and -5 to 25
     * inclusive the good color. A null angle gives NO_VALUE_COLOR, and MONOTONE ignores the angle.
     */
    private fun getHeadColor(
        metrics: HorseBodyMetrics,
        colorMode: ColorMode
    ): Int {
        return if (colorMode == ColorMode.MONOTONE) {
            MONOTONE_COLOR
        } else {
            metrics.headAngle?.let {
                // The return inside let exits getHeadColor directly, so the elvis fallback applies
                // only when headAngle is null.
                return if (it < HorseTrackingConstants.HEAD_BEHIND_THRESHOLD) {
                    HEAD_BEHIND_VERTICAL_COLOR
                } else if (it > HorseTrackingConstants.HEAD_POKING_NOSE_THRESHOLD) {
                    HEAD_POKING_NOSE_COLOR
                } else {
                    HEAD_GOOD_COLOR
                }
            } ?: NO_VALUE_COLOR
        }
    }
}
