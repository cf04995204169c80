/*
 * Four rider facings, with checks grouping side views and front-or-back views.
 */
package com.eldario.app.ml.riders

enum class RiderOrientation {
    LEFT, RIGHT, FRONT, BACK;

    fun isLeftOrRight() = this == LEFT || this == RIGHT
    fun isFrontOrBack() = this == FRONT || this == BACK
}
