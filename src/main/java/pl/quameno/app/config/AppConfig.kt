/*
 * Bundles a device identifier and each parsed configuration section into one value with read-only
 * properties.
 */
package pl.quameno.app.config

data class AppConfig(
    val deviceId: String,
    val buttons: ButtonConfig,
    val sensors: SensorConfig,
    val gps: GpsConfig,
    val orientation: OrientationConfig,
    val audio: AudioConfig,
    val storage: StorageConfig,
    val server: ServerConfig,
)
