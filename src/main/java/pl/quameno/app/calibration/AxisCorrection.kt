/*
 * Holds a per-axis bias and scale pair as one immutable value.
 */
package pl.quameno.app.calibration

data class AxisCorrection(
    val bias: Double,
    val scale: Double,
)
