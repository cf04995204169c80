/*
 * Draws a color-coded skeleton over one camera frame of a rider and records the joint angles it
 * measured. drawBodyKeypoints copies the input bitmap, sizes the joint dots from the
 * shoulder-to-hip distance and asks RiderMetricsCalculator for the rider's orientation. It then
 * walks the fixed bone list, measures each bone whose two keypoints pass the confidence gate, and
 * paints it with the perfect, good or bad paint by per-bone angle bands, or with a neutral paint
 * when the bone or mode is not judged. A left or right view measures only that side's six bones,
 * while a front or back view measures the cross-body bones and the shoulder-to-hip midline. The
 * public angle array keeps its values between calls and uses 999 for any angle not measured;
 * drawJointsCircles runs last and reads the orientation, mode and radius that drawBodyKeypoints
 * has just stored.
 */
package com.eldario.app.ml.riders

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.Pair
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 *   Color-codes the rider keypoints based on acceptable angle thresholds
 */
class RiderDisplayUtils() {
    /**
     * Orientation code for the current frame: -1 left, 1 right, -2 back, 2 front, 0 anything else.
     * It is rewritten on each drawBodyKeypoints call and read by drawJointsCircles, so the circles
     * must be drawn after it is set.
     */
    private var orientation: Int = 0
    /**
     * Dot radius chosen from the torso length on each call; drawJointsCircles uses it both as the
     * circle radius and as the paint stroke width.
     */
    private var circRadius: Float = 2.0F
    private val defaultFrontThresh:Float = 0.3F
    /**
     * Reset to defaultFrontThresh on every call, except in SIDE mode, where this field and
     * frontThresholdH are raised to 10.
     */
    private var frontThreshold:Float = defaultFrontThresh
    private var frontThresholdH:Float = defaultFrontThresh
    private var sideThreshold:Float = 0.59F
    /**
     * Effective color-coding mode for the current frame: SIDE is stored as PART_DRESSAGE, and any
     * other option is stored unchanged. The bone coloring and drawJointsCircles both branch on it.
     */
    private var displayOption = VideoColorCodingMode.PART_DRESSAGE

    //Angle Source Array
    var angle = IntArray(23)
        /**
         * Slots 0 to 18 hold the angle of the bone at the same index in bodyJoints, slot 19
         * belongs to the left knee-ankle bone and slot 20 to the right one; 999 means not
         * measured. Callers can only read it, and it keeps the last frame's values until a later
         * call overwrites each slot.
         */
        private set
    /**
     * Copied into angle[19] when the left hip-to-ankle angle can be measured; angKAR plays the
     * same part for angle[20] on the right.
     */
    private var angKAL = 999
    private var angKAR = 999

    /**
     * Returns a new mutable ARGB_8888 copy of input with the skeleton drawn on it; input itself is
     * not drawn on. As a side effect it rewrites orientation, circRadius, displayOption and the
     * angle slots. tilt is added to or subtracted from each rounded angle in degrees, with the
     * sign chosen per bone.
     */
    fun drawBodyKeypoints(input: Bitmap, rider: RiderBody, option: VideoColorCodingMode, tilt: Int): Bitmap {
        // SIDE draws exactly as PART_DRESSAGE, and besides that it only raises both front
        // thresholds to 10. Every other mode is kept as given and restores the default 0.3
        // thresholds, so a value left over from an earlier SIDE frame does not carry over.
        when (option) {
            VideoColorCodingMode.SIDE -> {
                displayOption = VideoColorCodingMode.PART_DRESSAGE
                frontThreshold = 10f
                frontThresholdH = 10f
            }
            else -> {
                displayOption = option
                frontThreshold = defaultFrontThresh
                frontThresholdH = frontThreshold
            }
        }

        val lShX = rider.get(RiderBodyPart.LEFT_SHOULDER).x
        val lShY = rider.get(RiderBodyPart.LEFT_SHOULDER).y
        val rShX = rider.get(RiderBodyPart.RIGHT_SHOULDER).x
        val rShY = rider.get(RiderBodyPart.RIGHT_SHOULDER).y
        val lHipX = rider.get(RiderBodyPart.LEFT_HIP).x
        val lHipY = rider.get(RiderBodyPart.LEFT_HIP).y
        val rHipX = rider.get(RiderBodyPart.RIGHT_HIP).x
        val rHipY = rider.get(RiderBodyPart.RIGHT_HIP).y

        // Shoulder and hip midpoints are taken in Double so the torso length below is not computed
        // in Float.
        val shMidX = (lShX+rShX).toDouble() * 0.5
        val shMidY = (lShY+rShY).toDouble() * 0.5
        val hipMidX = (lHipX+rHipX).toDouble() * 0.5
        val hipMidY = (lHipY+rHipY).toDouble() * 0.5

        // Torso length in pixels, the distance between the two midpoints. For example, shoulder
        // midpoint (100,100) and hip midpoint (100,160) give 60.
        val midShMidHip = sqrt((shMidX-hipMidX)*(shMidX-hipMidX) + (shMidY-hipMidY)*(shMidY-hipMidY))

        // Buckets the torso length into a dot radius. 60 falls in the 50 to 99 band and gives 6.
        // 29.5 gives 2 because the first test is < 30, 49.5 gives 4, and exactly 100 or more gives
        // 8.
        if(midShMidHip < 30) {
            circRadius = 2f
        }else if(midShMidHip > 29 && midShMidHip < 50){
            circRadius = 4f
        }else if(midShMidHip > 49 && midShMidHip < 100){
            circRadius = 6f
        }else{
            circRadius = 8f
        }

        // Orientation
        val rideOrientation = RiderMetricsCalculator.getOrientation(rider)
        // Any orientation other than the four named ones maps to 0. No branch of the bone loop
        // then matches, so every angle slot becomes 999 and neither lines nor dots are drawn.
        orientation = when (rideOrientation) {
            RiderOrientation.LEFT -> -1
            RiderOrientation.RIGHT -> 1
            RiderOrientation.BACK -> -2
            RiderOrientation.FRONT -> 2
            else -> 0
        }

        // Ideal joint conditions
        // Color: GREEN PERFECT
        val paintPerf = Paint()
        paintPerf.strokeWidth = lineWidth
        paintPerf.color = goodPerf

        // Color: Yellow A As good as it gets
        val paintGood = Paint()
        paintGood.strokeWidth = lineWidth
        paintGood.color = okPerf

        // Color: bad
        val paintBad = Paint()
        paintBad.strokeWidth = lineWidth
        paintBad.color = badPerf

        // Color: White
        // Default color; Lines are neutral, neither good or bad
        val paintLine = Paint()
        paintLine.strokeWidth = lineWidth
        paintLine.color = neutralPerf

        // Color: Cyan
        // Used when the display mode doesn't judge the lines
        val paintNonPerf = Paint()
        paintNonPerf.strokeWidth = lineWidth
        paintNonPerf.color = nonePerf

        // Cross lines of the front/back view
        // White while color coding is on, cyan otherwise
        val paintNonPerfX = Paint()
        paintNonPerfX.strokeWidth = lineWidth
        // The cross lines drawn for bones 14 to 16 in front and back views use the white
        // performance color whenever color coding is on, and the unjudged color when the mode is
        // NONE.
        if (displayOption != VideoColorCodingMode.NONE){
            paintNonPerfX.color = performanceCircleColor
        }else{
            paintNonPerfX.color = nonePerf
        }

        // The copy is made after the paints are set up and before any drawing, so every line and
        // circle lands on output.
        val output = input.copy(Bitmap.Config.ARGB_8888, true)
        val originalSizeCanvas = Canvas(output)

        // boneIndex is the position in bodyJoints, and the branches below test these positions
        // directly, so reordering or inserting pairs in bodyJoints changes which rule each bone
        // gets and which angle slot it fills.
        for ((boneIndex, bone) in bodyJoints.withIndex()) {
            val boneA = bone.first
            val boneB = bone.second
            val a = rider.get(boneA)
            val b = rider.get(boneB)
            val score1 = rider.getScore(boneA)
            val score2 = rider.getScore(boneB)

            // Both endpoints must score strictly above 0.2. If either one does not, the bone is
            // not drawn and its slot is set to 999.
            if (score1 > minConfidenceThresh && score2 > minConfidenceThresh) {
                val dx = a.x - b.x
                val dy = a.y - b.y
                // ADJUST THRESHOLDS - based on user orientation
                if(orientation == -1 && boneIndex < 6){ // Left
                    if (boneIndex==0){
                        // A bone with no vertical extent would divide by zero in dx/dy, so it gets
                        // 999 instead. In the judged modes 999 lies outside every band and is
                        // painted bad.
                        if (abs(dy)>0f){
                            // Worked case: shoulder (100,100) and elbow (90,150) give dx 10 and dy
                            // -50. atan(-0.2) is about -11.31 degrees, negated to 11.31 and
                            // rounded to 11. With tilt 0 the angle is 11, which is in 1 to 50 and
                            // is drawn with the perfect paint.
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * -1 * 180 / Math.PI).roundToInt() + tilt
                        }else{
                            angle[boneIndex] = badAng //BAD, everything that relies on this value should do their own 999 checks
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE || displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Bands for this bone: 1 to 50 is perfect, -4 to 0 and 51 to 54 are
                            // good, and anything else, including 999, is bad.
                            if ((angle[boneIndex]>0)&&(angle[boneIndex]<51)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if ((angle[boneIndex]<=0)&&(angle[boneIndex]>-5)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else if ((angle[boneIndex]>50)&&(angle[boneIndex]<55)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }

                    }else if (boneIndex == 1){
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            // The rounded angle is made positive before tilt is added, so the
                            // bone's lean direction does not change its sign. The same rounded
                            // angle of 60 or -60 both give 60 with tilt 0.
                            angle[boneIndex] = abs((angleFd * -1 * 180 / Math.PI).roundToInt()) + tilt
                        }else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE|| displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // 40 to 90 is perfect, 31 to 39 and 91 to 94 are good, and the rest
                            // are bad; exactly 30 is bad because both tests are strict.
                            if ((angle[boneIndex]>39)&&(angle[boneIndex]<91)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if ((angle[boneIndex]<40)&&(angle[boneIndex]>30)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else if ((angle[boneIndex]>90)&&(angle[boneIndex]<95)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    } else if (boneIndex == 2) {
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            // Unlike bones 0 and 1, the angle is not negated and tilt is
                            // subtracted. A vertical trunk gives 0 before tilt.
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() - tilt
                        } else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE|| displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Symmetric bands on the absolute angle: up to 2 is perfect, 3 to 10
                            // is good, and above 10 (including 999) is bad.
                            if (abs(angle[boneIndex])<=2) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>10) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    }else if (boneIndex == 3){
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * -1 * 180 / Math.PI).roundToInt() + tilt
                        } else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE|| displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // The angle for this bone is stored, but in the dressage modes the
                            // bone is only drawn with the neutral line paint and is not judged.
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintLine)
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    }else if (boneIndex == 4){

                        // The angle comes from the vector from the left hip to the ankle (b),
                        // while the segment drawn is knee to ankle. The gate above checked only
                        // the knee and ankle scores, so the hip position is used whatever its
                        // score.
                        val aX = rider.getX(RiderBodyPart.LEFT_HIP) - b.x
                        val aY = rider.getY(RiderBodyPart.LEFT_HIP) - b.y

                        if (Math.abs(aY)>0f){
                            val angleFd = Math.atan((aX/aY).toDouble())
                            angle[boneIndex] = (angleFd * -1 * 180 / Math.PI).roundToInt() + tilt
                            // Slot 19 is filled only on this measurable path; the else branch
                            // below marks both slot 4 and slot 19 as 999.
                            angle[19] = angKAL
                        } else{
                            angle[boneIndex] = badAng
                            angle[19] = badAng //KAL Only
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE|| displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Hip-to-ankle bands: up to 4 is perfect, 5 to 10 is good, and above
                            // 10 is bad.
                            if (abs(angle[boneIndex])<=4) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>10) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    }else if (boneIndex == 5){ // Ear to Shoulder
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() - tilt
                        } else{
                            angle[boneIndex] = badAng
                        }

                        //ADJUST THRESHOLDS
                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE|| displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Ear-to-shoulder bands are wider: up to 9 is perfect, 10 to 20 is
                            // good, and above 20 is bad.
                            if (abs(angle[boneIndex])<=9) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>20) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }

                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    }else{
                        originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintLine)
                    }


                }else if(orientation == 1 && boneIndex > 5 && boneIndex < 12){ // Right
                    if (boneIndex == 6) {
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() - tilt
                        }else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Same bands as bone 0: 1 to 50 is perfect, -4 to 0 and 51 to 54 are
                            // good, and the rest are bad.
                            if ((angle[boneIndex]>0)&&(angle[boneIndex]<51)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if ((angle[boneIndex]<=0)&&(angle[boneIndex]>-5)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else if ((angle[boneIndex]>50)&&(angle[boneIndex]<55)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }

                    } else if (boneIndex == 7) {
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            // No absolute value is taken here, unlike bone 1, so this angle keeps
                            // its sign before being tested against the 31 to 94 bands below.
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() - tilt
                        }else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            if ((angle[boneIndex]>39)&&(angle[boneIndex]<91)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if ((angle[boneIndex]<40)&&(angle[boneIndex]>30)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else if ((angle[boneIndex]>90)&&(angle[boneIndex]<95)) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }else {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }

                    } else if(boneIndex == 8){
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * -1 * 180 / Math.PI).roundToInt() + tilt
                        }else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE ||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Absolute-angle bands: up to 2 is perfect, 3 to 10 is good, and above
                            // 10 is bad.
                            if (abs(angle[boneIndex])<=2) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>10) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    } else if(boneIndex == 9){
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() - tilt
                        }else{
                            angle[boneIndex] = badAng
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE ||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // As with bone 3, the right trunk-to-knee angle is stored but drawn
                            // only with the neutral line paint in the dressage modes.
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintLine)
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    } else if(boneIndex == 10){
                        // Mirrors bone 4: the angle runs from the right hip to the ankle, the
                        // drawn segment is knee to ankle, and slot 20 is filled only on the
                        // measurable path.
                        val aX = rider.getX(RiderBodyPart.RIGHT_HIP) - b.x
                        val aY = rider.getY(RiderBodyPart.RIGHT_HIP) - b.y

                        if (Math.abs(aY)>0f){
                            val angleFd = Math.atan((aX/aY).toDouble())
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() - tilt
                            angle[20] = angKAR
                        }else{
                            angle[boneIndex] = badAng
                            angle[20] = badAng //KAR Only
                        }

                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE ||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Up to 4 is perfect, 5 to 10 is good, and above 10 is bad.
                            if (abs(angle[boneIndex])<=4) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>10) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    } else if(boneIndex == 11){
                        if (Math.abs(dy)>0f){
                            val angleFd = Math.atan((dx/dy).toDouble())
                            angle[boneIndex] = (angleFd * -1 * 180 / Math.PI).roundToInt() + tilt
                        }else{
                            angle[boneIndex] = badAng
                        }

                        //ADJUST THRESHOLDS
                        if ( displayOption == VideoColorCodingMode.FULL_DRESSAGE ||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            // Up to 9 is perfect, 10 to 20 is good, and above 20 is bad, matching
                            // bone 5.
                            if (abs(angle[boneIndex])<=9) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>20) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintNonPerf)
                        }
                    }

                }else if(abs(orientation) == 2  && boneIndex > 11){ // Front/Back
                    // Bone 18 stands for the torso midline, drawn from the shoulder midpoint to
                    // the hip midpoint instead of between its own pair. Its pair only decides
                    // whether the midline is measured at all.
                    if (boneIndex == 18){
                        // The X calc
                        val xShX = (rider.getX(RiderBodyPart.LEFT_SHOULDER) + rider.getX(RiderBodyPart.RIGHT_SHOULDER))*0.5
                        val xShY = (rider.getY(RiderBodyPart.LEFT_SHOULDER) + rider.getY(RiderBodyPart.RIGHT_SHOULDER))*0.5
                        val xHpX = (rider.getX(RiderBodyPart.LEFT_HIP) + rider.getX(RiderBodyPart.RIGHT_HIP))*0.5
                        val xHpY = (rider.getY(RiderBodyPart.LEFT_HIP) + rider.getY(RiderBodyPart.RIGHT_HIP))*0.5

                        /// Lines
                        val m1 = xHpY.toDouble() - xShY.toDouble()
                        val m2 = xShX.toDouble() - xHpX.toDouble()


                        if (abs(m1) > 0f){
                            val angleFd = Math.atan(m2/m1)
                            // A front view negates the angle and subtracts tilt, and a back view
                            // keeps the sign and adds tilt. The worked 3 becomes -3 from the
                            // front, which is within 4 and drawn with the perfect paint.
                            if (orientation == 2){ //Front only, -
                                angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() * -1 - tilt
                            }else{
                                angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() + tilt
                            }


                        }else{
                            angle[boneIndex] = badAng
                        }

                        if (displayOption == VideoColorCodingMode.FULL_DRESSAGE||displayOption == VideoColorCodingMode.PART_DRESSAGE){
                            if (abs(angle[boneIndex])<=4) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(xShX.toFloat(), xShY.toFloat(), xHpX.toFloat(), xHpY.toFloat(), paintPerf)
                            }else if (abs(angle[boneIndex])>10) {
                                originalSizeCanvas.drawLine(xShX.toFloat(), xShY.toFloat(), xHpX.toFloat(), xHpY.toFloat(), paintBad)
                            }else{
                                originalSizeCanvas.drawLine(xShX.toFloat(), xShY.toFloat(), xHpX.toFloat(), xHpY.toFloat(), paintGood)
                            }
                        }else{
                            originalSizeCanvas.drawLine(xShX.toFloat(), xShY.toFloat(), xHpX.toFloat(), xHpY.toFloat(), paintNonPerf)
                        }
                        // The continue skips the horizontal-bone coloring and the cross lines
                        // below, which apply only to bones 12 to 17.
                        continue
                    } else if (abs(dx) > 0f){
                        val angleFd = Math.atan((dy/dx).toDouble())
                        if (orientation == 2){ //Front only, -
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() * -1 - tilt
                        }else{
                            angle[boneIndex] = (angleFd * 180 / Math.PI).roundToInt() + tilt
                        }

                    } else{
                        angle[boneIndex] = badAng
                    }

                    // FULL_DRESSAGE judges every cross-body bone from 12 to 17: under 3 is
                    // perfect, 3 to 7 is good, and above 7 is bad. The worked 3 above is therefore
                    // good.
                    if (displayOption == VideoColorCodingMode.FULL_DRESSAGE){
                        if (abs(angle[boneIndex])<3) { //Acceptable Neutral
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                        }else if (abs(angle[boneIndex])>7) {
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                        }else{
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                        }
                    }else if (displayOption == VideoColorCodingMode.PART_DRESSAGE){
                        // PART_DRESSAGE draws and judges only the shoulder and hip bones (12 and
                        // 13). Bones 14 to 17 still get an angle stored but no line of their own.
                        if ((boneIndex == 12)||(boneIndex == 13)){
                            if (abs(angle[boneIndex])<3) { //Acceptable Neutral
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintPerf)
                            }else if (abs(angle[boneIndex])>7) {
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintBad)
                            }else{
                                originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y, paintGood)
                            }
                        }

                    } else{
                        // Any other mode draws bones 12 and 13 unjudged and skips the rest,
                        // although their angles are still stored.
                        if ((boneIndex == 12)||(boneIndex == 13)){
                            originalSizeCanvas.drawLine(a.x, a.y , b.x, b.y,paintNonPerf)
                        }
                    }

                    // Bones 14, 15 and 16 also draw the shoulder-elbow, hip-knee and ankle-knee
                    // limbs on both sides with the cross-line paint, in every mode. These limbs
                    // are drawn as soon as the elbow, knee or ankle pair passes the gate, without
                    // checking the other endpoint's score.
                    if (boneIndex==15){
                        originalSizeCanvas.drawLine(rider.getX(RiderBodyPart.LEFT_HIP), rider.getY(RiderBodyPart.LEFT_HIP) , rider.getX(RiderBodyPart.LEFT_KNEE), rider.getY(RiderBodyPart.LEFT_KNEE), paintNonPerfX)
                        originalSizeCanvas.drawLine(rider.getX(RiderBodyPart.RIGHT_HIP), rider.getY(RiderBodyPart.RIGHT_HIP) , rider.getX(RiderBodyPart.RIGHT_KNEE), rider.getY(RiderBodyPart.RIGHT_KNEE), paintNonPerfX)
                    }else if (boneIndex==16){
                        originalSizeCanvas.drawLine(rider.getX(RiderBodyPart.LEFT_ANKLE), rider.getY(RiderBodyPart.LEFT_ANKLE) , rider.getX(RiderBodyPart.LEFT_KNEE), rider.getY(RiderBodyPart.LEFT_KNEE), paintNonPerfX)
                        originalSizeCanvas.drawLine(rider.getX(RiderBodyPart.RIGHT_ANKLE), rider.getY(RiderBodyPart.RIGHT_ANKLE) , rider.getX(RiderBodyPart.RIGHT_KNEE), rider.getY(RiderBodyPart.RIGHT_KNEE), paintNonPerfX)
                    }else if (boneIndex==14){
                        originalSizeCanvas.drawLine(rider.getX(RiderBodyPart.LEFT_SHOULDER), rider.getY(RiderBodyPart.LEFT_SHOULDER) , rider.getX(RiderBodyPart.LEFT_ELBOW), rider.getY(RiderBodyPart.LEFT_ELBOW), paintNonPerfX)
                        originalSizeCanvas.drawLine(rider.getX(RiderBodyPart.RIGHT_SHOULDER), rider.getY(RiderBodyPart.RIGHT_SHOULDER) , rider.getX(RiderBodyPart.RIGHT_ELBOW), rider.getY(RiderBodyPart.RIGHT_ELBOW), paintNonPerfX)
                    }
                }else{
                    // The bone is not measured for this orientation. If bone 4 or 10 ended up as
                    // 999, its paired slot 19 or 20 is cleared here as well, so a left-view value
                    // in slot 19 stays when bone 4 was measured.
                    angle[boneIndex] = badAng

                    if (angle[4] == badAng){
                        angle[19] = badAng //KAL Only
                    }
                    if (angle[10] == badAng){
                        angle[20] = badAng //KAR Only
                    }

                }
            }else{
                // A bone below the confidence gate gets 999, but slots 19 and 20 are not touched
                // here. They are cleared only when a later bone reaches the else branch above.
                angle[boneIndex] = badAng
            }
        }

        // The dots are drawn after all the lines, so they sit on top of the line ends.
        drawJointsCircles(rider, originalSizeCanvas)
        return output
    }

    /**
     * Must run after drawBodyKeypoints has set orientation, displayOption and circRadius for the
     * same frame, because it reads all three.
     */
    private fun drawJointsCircles(rider: RiderBody, originalSizeCanvas: Canvas) {
        val paintPt = Paint()
        // The Paint keeps its default fill style, so the stroke width set here does not change the
        // dot size; circRadius does that through drawCircle.
        paintPt.strokeWidth = circRadius
        if (displayOption == VideoColorCodingMode.NONE){
            paintPt.color = noneCircleColor
        }else{
            paintPt.color = performanceCircleColor
        }

        // Create determine if the keypoint needs a dot based on orientation of rider and
        // then loop through the human's keypoints and draw the keypoint dot.
        var indKeyPt = -1
        // indKeyPt is incremented before the eye and nose skip, so it matches each entry's
        // position in RiderBodyPart.entries and not a count of drawn points.
        for (keyPoint in RiderBodyPart.entries) {
            indKeyPt += 1

            // Skip circles for eyes and nose
            val itIsEye = keyPoint == RiderBodyPart.LEFT_EYE ||
                    keyPoint == RiderBodyPart.RIGHT_EYE ||
                    keyPoint == RiderBodyPart.NOSE
            if (itIsEye) {
                continue
            }

            // A dot is drawn only when the score is strictly above 0.2. A left view draws odd
            // positions, a right view draws even positions, front and back views draw all
            // positions except 9 and 10, and orientation 0 draws none.
            val personScore = rider.getScore(keyPoint)
            val posX = rider.getX(keyPoint)
            val posY = rider.getY(keyPoint)

            // Left: odd-indexed keypoints only
            if ((orientation == -1) && (indKeyPt%2 == 1) && (personScore > minConfidenceThresh)) {
                originalSizeCanvas.drawCircle(posX, posY, circRadius, paintPt)
            }else if ((orientation == 1) && (indKeyPt%2 == 0) && (personScore > minConfidenceThresh)){ // Right: even-indexed keypoints only
                originalSizeCanvas.drawCircle(posX, posY, circRadius, paintPt)
            }else if (((orientation == 2) || orientation == -2) && indKeyPt != 9 && indKeyPt != 10 && (personScore > minConfidenceThresh)){ // Front/Back: all but keypoints 9 and 10

                originalSizeCanvas.drawCircle(posX, posY, circRadius, paintPt)
            }
        }
    }

    companion object {
        /**
         * Used with a strict greater-than both for drawing a bone (both ends) and for drawing a
         * dot, so a score of exactly 0.2 is rejected.
         */
        private const val minConfidenceThresh = 0.2 // what confidence level is acceptable to be considered accurate enough to be displayed
        private val goodPerf = Color.parseColor("#01FFB7") // Cyan color
        private val okPerf = Color.parseColor("#FFCA61") // Yellow-ish
        private val badPerf = Color.parseColor("#FF4C3E") //Red-ish
        private val neutralPerf:Int = Color.WHITE
        private val nonePerf = Color.parseColor("#01FFB7") // Cyan color
        private val noneCircleColor = Color.parseColor("#01FFB7") // Cyan color
        private val performanceCircleColor = Color.WHITE
        // Value for line width (points)
        private const val lineWidth = 2.0f
        /**
         * Sentinel for an angle that could not be measured. Because its size exceeds every band
         * limit, a 999 that reaches a judged branch is painted bad, and readers of angle must test
         * for it themselves.
         */
        private const val badAng = 999
    }

    /**
     * Nineteen pairs whose positions are the bone indices used above: 0 to 5 left side, 6 to 11
     * right side, and 12 to 18 across the body. Positions 12 and 18 both hold the shoulder pair;
     * 12 is drawn as a bone, while 18 only gates the shoulder-to-hip midline.
     */
    private val bodyJoints = listOf(
        Pair(RiderBodyPart.LEFT_SHOULDER, RiderBodyPart.LEFT_ELBOW),  //L arm
        Pair(RiderBodyPart.LEFT_ELBOW, RiderBodyPart.LEFT_WRIST),
        Pair(RiderBodyPart.LEFT_SHOULDER, RiderBodyPart.LEFT_HIP),
        Pair(RiderBodyPart.LEFT_HIP, RiderBodyPart.LEFT_KNEE),
        Pair(RiderBodyPart.LEFT_KNEE, RiderBodyPart.LEFT_ANKLE),
        Pair(RiderBodyPart.LEFT_EAR, RiderBodyPart.LEFT_SHOULDER),

        Pair(RiderBodyPart.RIGHT_SHOULDER, RiderBodyPart.RIGHT_ELBOW),
        Pair(RiderBodyPart.RIGHT_ELBOW, RiderBodyPart.RIGHT_WRIST),
        Pair(RiderBodyPart.RIGHT_SHOULDER, RiderBodyPart.RIGHT_HIP),
        Pair(RiderBodyPart.RIGHT_HIP, RiderBodyPart.RIGHT_KNEE),
        Pair(RiderBodyPart.RIGHT_KNEE, RiderBodyPart.RIGHT_ANKLE),
        Pair(RiderBodyPart.RIGHT_EAR, RiderBodyPart.RIGHT_SHOULDER),

        Pair(RiderBodyPart.LEFT_SHOULDER, RiderBodyPart.RIGHT_SHOULDER),
        Pair(RiderBodyPart.LEFT_HIP, RiderBodyPart.RIGHT_HIP),
        Pair(RiderBodyPart.LEFT_ELBOW, RiderBodyPart.RIGHT_ELBOW), //To cross
        Pair(RiderBodyPart.LEFT_KNEE, RiderBodyPart.RIGHT_KNEE), //To cross
        Pair(RiderBodyPart.LEFT_ANKLE, RiderBodyPart.RIGHT_ANKLE), //To cross
        Pair(RiderBodyPart.LEFT_EAR, RiderBodyPart.RIGHT_EAR),
        Pair(RiderBodyPart.LEFT_SHOULDER, RiderBodyPart.RIGHT_SHOULDER),

    )

}
