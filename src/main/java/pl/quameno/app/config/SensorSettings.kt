/*
 * Per-sensor on/off switch, sampling rate in hertz, plus sendRaw and aggregate flags.
 */
package pl.quameno.app.config

data class SensorSettings(
    val enabled: Boolean,
    val samplingHz: Int,
    val sendRaw: Boolean,
    val aggregate: Boolean,
)
