package pl.quameno.app.recording

/**
 * One device-orientation sample with its elapsed-realtime and wall-clock timestamps and the
 * reported accuracy. Angles are in degrees.
 */
data class OrientationSample(
    val elapsedRealtimeNs: Long,
    val wallClockMs: Long,
    val accuracy: Int,
    val yawDegrees: Float,
    val pitchDegrees: Float,
    val rollDegrees: Float,
)
