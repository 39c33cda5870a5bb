/*
 * One kept sensor reading, with corrected axis values and three time stamps.
 */
package pl.quameno.app.recording

data class SensorSample(
    val sensorType: Int,
    val sensorTimestampNs: Long,
    val elapsedRealtimeNs: Long,
    val wallClockMs: Long,
    val accuracy: Int,
    val x: Float,
    val y: Float,
    val z: Float
)
