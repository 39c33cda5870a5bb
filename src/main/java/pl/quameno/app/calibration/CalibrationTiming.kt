/*
 * Nanosecond durations for settling, windows and measuring, plus a per-window sample minimum.
 */
package pl.quameno.app.calibration

data class CalibrationTiming(
    val settleNs: Long = 1_500_000_000L,
    val windowNs: Long = 500_000_000L,
    val measureNs: Long = 5_000_000_000L,
    val minSamplesPerWindow: Int = 3,
)
