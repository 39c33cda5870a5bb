/*
 * Parsed audio settings; the loader ensures positive second counts and a nonblank mode.
 */
package pl.quameno.app.config

data class AudioConfig(
    val enabled: Boolean,
    val intervalSeconds: Long,
    val durationSeconds: Long,
    val mode: String,
)
