/*
 * One accepted position fix with monotonic and wall-clock timestamps, where absent optional
 * measurements are null.
 */
package pl.quameno.app.recording

data class GpsSample(
    val elapsedRealtimeNs: Long,
    val wallClockMs: Long,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
)
