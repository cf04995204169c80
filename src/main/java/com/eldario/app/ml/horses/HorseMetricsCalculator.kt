package com.eldario.app.ml.horses

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan

/**
 * Turns keypoints into angles in degrees. Every angle after the rein is optional and is null when
 * any keypoint it needs is missing.
 */
class HorseMetricsCalculator {

    /**
     * Computes head, neck, back and limb angles from the tracked keypoints of a HorseBody.
     * Returns null if the rein cannot be determined (eye or withers missing).
     */
    fun getMetrics(horse: HorseBody): HorseBodyMetrics? {
        // Eye and withers set the facing direction. Without both, no angle can be signed
        // consistently, so the whole result is null.
        val rein = getRein(horse) ?: return null

        /* Rein tracking
         *   Angles are computed in the same frame-of-reference, but angles are calculated slightly differently
         *   depending on which direction the horse is facing in the frame (left/right). Gets coefficient based
         *   on direction facing: -1.0 for left, 1.0 for right.
         */
        val reinCoeff = if (rein == HorseRein.LEFT) {
            -1.0
        } else {
            1.0
        }

        val eye = horse[HorseBodyPart.EYE]
        val nose = horse[HorseBodyPart.NOSE]
        val elbow = horse[HorseBodyPart.ELBOW]
        val knee = horse[HorseBodyPart.KNEE]
        val stifle = horse[HorseBodyPart.STIFLE]
        val hock = horse[HorseBodyPart.HOCK]
        val fetlock = horse[HorseBodyPart.FETLOCK]
        val fetlockHind = horse[HorseBodyPart.FETLOCK_HIND]
        val kneeInside = horse[HorseBodyPart.KNEE_INSIDE]
        val fetlockInside = horse[HorseBodyPart.FETLOCK_INSIDE]
        val hockInside = horse[HorseBodyPart.HOCK_INSIDE]
        val fetlockHindInside = horse[HorseBodyPart.FETLOCK_HIND_INSIDE]
        val ear = horse[HorseBodyPart.EAR]
        val withers = horse[HorseBodyPart.WITHERS]
        val tail = horse[HorseBodyPart.TAIL]
        val croup = horse[HorseBodyPart.CROUP]

        // Head angle runs from eye to nose against the vertical. The sign is flipped by reinCoeff,
        // so a positive value means the same head tilt on either rein.
        val rawHeadAngle = if (eye != null && nose != null) {
            findAngleFromVertical(pivot = eye, fulcrum = nose, reinCoeff = reinCoeff)
        } else {
            null
        }

        // If the head tracked is a funky angle (more than 80 degrees), don't use it.
        val headAngle = if (rawHeadAngle != null && kotlin.math.abs(rawHeadAngle) <= 80) {
            rawHeadAngle
        } else {
            null
        }

        val elbowKneeAngle = if (elbow != null && knee != null) {
            findAngleFromVertical(pivot = elbow, fulcrum = knee, reinCoeff = reinCoeff)
        } else {
            null
        }

        val stifleHockAngle = if (stifle != null && hock != null) {
            findAngleFromVertical(pivot = stifle, fulcrum = hock, reinCoeff = reinCoeff)
        } else {
            null
        }

        val kneeFetlockAngle = if (knee != null && fetlock != null) {
            findAngleFromVertical(pivot = knee, fulcrum = fetlock, reinCoeff = reinCoeff)
        } else {
            null
        }

        val hockFetlockAngle = if (hock != null && fetlockHind != null) {
            findAngleFromVertical(pivot = hock, fulcrum = fetlockHind, reinCoeff = reinCoeff)
        } else {
            null
        }

        val kneeFetlockInsideAngle = if (kneeInside != null && fetlockInside != null) {
            findAngleFromVertical(pivot = kneeInside, fulcrum = fetlockInside, reinCoeff = reinCoeff)
        } else {
            null
        }

        val hockFetlockInsideAngle = if (hockInside != null && fetlockHindInside != null) {
            findAngleFromVertical(pivot = hockInside, fulcrum = fetlockHindInside, reinCoeff = reinCoeff)
        } else {
            null
        }

        val neckAngle = if (withers != null && ear != null) {
            // The result is negated so the withers-to-ear line ends up with the sign convention
            // the other angles use. The branches below then convert angle-from-vertical into
            // angle-from-horizontal, keeping the sign: 30 becomes 60, and -30 becomes -60.
            val angleFromVertical = -findAngleFromVertical(pivot = withers, fulcrum = ear, reinCoeff = reinCoeff)

            if (angleFromVertical < 0) {
                -(90 + angleFromVertical)
            } else {
                90 - angleFromVertical
            }
        } else {
            null
        }

        val withersTailAngle = if (withers != null && tail != null) {
            // Here the value is not negated, unlike the neck, so tail and croup keep
            // findAngleFromVertical's raw sign before the horizontal conversion.
            val angleFromVertical = findAngleFromVertical(pivot = withers, fulcrum = tail, reinCoeff = reinCoeff)

            if (angleFromVertical < 0) {
                -(90 + angleFromVertical)
            } else {
                90 - angleFromVertical
            }
        } else {
            null
        }

        val withersCroupAngle = if (withers != null && croup != null) {
            val angleFromVertical = findAngleFromVertical(pivot = withers, fulcrum = croup, reinCoeff = reinCoeff)

            if (angleFromVertical < 0) {
                -(90 + angleFromVertical)
            } else {
                90 - angleFromVertical
            }
        } else {
            null
        }

        val jowlAngle = if (neckAngle != null && headAngle != null) {
            // Example: neckAngle 60 and headAngle 10 give |90 - 60 + 10| = 40.
            kotlin.math.abs(90 - neckAngle + headAngle)
        } else {
            null
        }

        val kneeBendAngle = if (elbowKneeAngle != null && kneeFetlockAngle != null) {
            // The front and hind formulas combine the top and low segments with opposite signs.
            // Example front: top 10 and low 5 give |180 - 10 + 5| = 175.
            kotlin.math.abs(180 - elbowKneeAngle + kneeFetlockAngle)
        } else {
            null
        }

        val hockBendAngle = if (stifleHockAngle != null && hockFetlockAngle != null) {
            kotlin.math.abs(180 + stifleHockAngle - hockFetlockAngle)
        } else {
            null
        }

        return HorseBodyMetrics(
            rein = rein,
            headAngle = headAngle,
            elbowKneeAngle = elbowKneeAngle,
            stifleHockAngle = stifleHockAngle,
            kneeFetlockAngle = kneeFetlockAngle,
            hockFetlockAngle = hockFetlockAngle,
            kneeFetlockInsideAngle = kneeFetlockInsideAngle,
            hockFetlockInsideAngle = hockFetlockInsideAngle,
            neckAngle = neckAngle,
            withersTailAngle = withersTailAngle,
            withersCroupAngle = withersCroupAngle,
            jowlAngle = jowlAngle,
            kneeBendAngle = kneeBendAngle,
            hockBendAngle = hockBendAngle
        )
    }

    /**
     * A horse whose eye lies left of its withers in image x faces left. Equal x counts as RIGHT.
     */
    private fun getRein(horse: HorseBody): HorseRein? {
        val eye = horse[HorseBodyPart.EYE] ?: return null
        val withers = horse[HorseBodyPart.WITHERS] ?: return null

        return if (eye.x < withers.x) {
            HorseRein.LEFT
        } else {
            HorseRein.RIGHT
        }
    }

    /**
     * Measures the angle between the vertical axis and a line starting and ending at two points.
     * @param pivot pivot point for calculated angle
     * @param fulcrum fulcrum point for calculated angle used to construct the angle vector
     * @param reinCoeff rein coefficient, used to modify angle if the horse is turned left or right
     * @return angle between the vertical axis and a line between two given points in degrees
     */
    private fun findAngleFromVertical(
        pivot: PointF,
        fulcrum: PointF,
        reinCoeff: Double
    ): Double {
        // Image y grows downward, so yDiff is positive when the fulcrum is below the pivot.
        val xDiff = (fulcrum.x - pivot.x).toDouble()
        val yDiff = (fulcrum.y - pivot.y).toDouble()

        // Horizontal line: return 90 degrees.
        if (yDiff == 0.0) {
            return 90.0
        }

        // atan of tangent is angle of vector.
        return atan(xDiff / yDiff) * (180 / PI) * reinCoeff
    }
}
