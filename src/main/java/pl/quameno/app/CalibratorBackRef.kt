/*
 * Wraps the six-axis calibrator's back step as a no-argument callback object.
 */
package pl.quameno.app

import pl.quameno.app.calibration.SixAxisCalibrator

internal class CalibratorBackRef(
    private val calibrator: SixAxisCalibrator,
) : () -> Unit {
    override fun invoke() = calibrator.back()
}
