/*
 * Switches orientation on or off and sets its interval in milliseconds.
 */
package pl.quameno.app.config

data class OrientationConfig(
    val enabled: Boolean,
    val intervalMs: Long,
)
