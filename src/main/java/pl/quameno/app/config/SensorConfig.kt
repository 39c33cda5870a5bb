/*
 * Holds separate SensorSettings for the accelerometer and the gyroscope; both are required.
 */
package pl.quameno.app.config

data class SensorConfig(
    val accelerometer: SensorSettings,
    val gyroscope: SensorSettings
)
