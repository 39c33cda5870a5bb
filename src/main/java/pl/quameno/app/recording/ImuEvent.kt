/*
 * Holds one sensor reading, where an axis the sensor does not report is 0.
 */
package pl.quameno.app.recording

data class ImuEvent(
    val sensorType: Int,
    val timestampNs: Long,
    val x: Float,
    val y: Float,
    val z: Float,
)
