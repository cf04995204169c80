/*
 * Names the 17 pose keypoints and fixes each one's list index within RiderBody, with left-side and
 * right-side groupings.
 */
package com.eldario.app.ml.riders

enum class RiderBodyPart(val rawValue: Int) {
    NOSE(0),
    LEFT_EYE(1),
    RIGHT_EYE(2),
    LEFT_EAR(3),
    RIGHT_EAR(4),
    LEFT_SHOULDER(5),
    RIGHT_SHOULDER(6),
    LEFT_ELBOW(7),
    RIGHT_ELBOW(8),
    LEFT_WRIST(9),
    RIGHT_WRIST(10),
    LEFT_HIP(11),
    RIGHT_HIP(12),
    LEFT_KNEE(13),
    RIGHT_KNEE(14),
    LEFT_ANKLE(15),
    RIGHT_ANKLE(16);

    companion object {
        /**
         * Both arrays list parts in the same order, so equal positions pair a left part with its
         * right counterpart. NOSE is in neither array.
         */
        val leftBodyParts = arrayOf(
            LEFT_EYE, LEFT_EAR, LEFT_SHOULDER, LEFT_ELBOW,
            LEFT_WRIST, LEFT_HIP, LEFT_KNEE, LEFT_ANKLE
        )

        val rightBodyParts =  arrayOf(
            RIGHT_EYE,  RIGHT_EAR, RIGHT_SHOULDER, RIGHT_ELBOW,
            RIGHT_WRIST, RIGHT_HIP, RIGHT_KNEE, RIGHT_ANKLE
        )
    }
}
