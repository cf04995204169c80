package com.eldario.app.ml

data class CameraFrameTimestamp(
    /**
     * CameraX gives us a frame timestamp as a system uptime value, in nanoseconds.
     * */
    val timestamp: Long
) {
    /**
     * Example: timestamps 3_500_000_000 and 1_000_000_000 ns give 2.5 seconds; a base later than
     * this gives a negative value.
     */
    fun getSecondsSince(baseTimestamp: CameraFrameTimestamp): Double {
        return (this.timestamp - baseTimestamp.timestamp) / 1_000_000_000.0
    }
}
