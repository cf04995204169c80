/*
 * Lists the horse body parts, each with an integer raw value from 0 to 22.
 */
package com.eldario.app.ml.horses

/**
 * The raw values run in declaration order, so each one equals the constant's ordinal.
 */
enum class HorseBodyPart(val rawValue: Int) {
    EAR(0),
    MOUTH(1),
    ELBOW(2),
    KNEE(3),
    FETLOCK(4),
    HOOF(5),
    STIFLE(6),
    HOCK(7),
    FETLOCK_HIND(8),
    HOOF_HIND(9),
    KNEE_INSIDE(10),
    FETLOCK_INSIDE(11),
    HOOF_INSIDE(12),
    HOCK_INSIDE(13),
    FETLOCK_HIND_INSIDE(14),
    HOOF_HIND_INSIDE(15),
    EYE(16),
    NOSE(17),
    WITHERS(18),
    TAIL(19),
    CROUP(20),
    OUTSIDE_EYE(21),
    OUTSIDE_NOSE(22),
}
