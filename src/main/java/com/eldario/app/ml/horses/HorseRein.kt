/*
 * Horse's facing direction in the frame, LEFT when its eye lies left of the withers.
 */
package com.eldario.app.ml.horses

enum class HorseRein {
    LEFT, RIGHT
}
