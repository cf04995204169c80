/*
 * Identifies which body part's default angle range checkMetrics falls back to.
 */
package com.eldario.app.ml.horses.movies

enum class CheckMetricsBodyPart
{
    ELBOW_KNEE,
    STIFLE_HOCK,
    KNEE_FETLOCK,
    HOCK_FETLOCK,
    KNEE_FETLOCK_INSIDE,
    HOCK_FETLOCK_INSIDE,
    NECK,
    HEAD,
    WITHERS_CROUP
}
