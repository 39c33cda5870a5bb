/*
 * Switches GPS on or off and sets its interval in milliseconds.
 */
package pl.quameno.app.config

data class GpsConfig(
    val enabled: Boolean,
    val intervalMs: Long,
)
