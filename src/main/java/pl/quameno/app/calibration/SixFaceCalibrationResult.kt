/*
 * Bundles the offset-and-scale corrections computed for the x, y and z axes.
 */
package pl.quameno.app.calibration

data class SixFaceCalibrationResult(
    val x: AxisCorrection,
    val y: AxisCorrection,
    val z: AxisCorrection,
)
