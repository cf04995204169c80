package com.eldario.app.ml.riders

/**
 * How RiderDisplayUtils colours the rider's bones: not at all, the side view, or the dressage
 * bands for the whole body or for its main parts.
 */
enum class VideoColorCodingMode {
    NONE,
    SIDE,
    FULL_DRESSAGE,
    PART_DRESSAGE,
}
