/*
 * Groups nanosecond durations and sample counts for face measurement; each default applies unless
 * overridden, e.g. settleNs 500_000_000 is half a second.
 */
package pl.quameno.app.calibration

data class FaceMeasurementTiming(
    val settleNs: Long = 500_000_000L,
    val windowNs: Long = 500_000_000L,
    val quietStillNs: Long = 3_000_000_000L,
    val noisyStillNs: Long = 5_000_000_000L,
    val sampleTarget: Int = 1_000,
    val rateWindowNs: Long = 5_000_000_000L,
    val minimumSamples: Int = 300,
    val minSamplesPerWindow: Int = 3,
)
