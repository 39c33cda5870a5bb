/*
 * Wraps the six-axis calibrator's next step as a no-argument callback object.
 */
package pl.quameno.app

import pl.quameno.app.calibration.SixAxisCalibrator

internal class CalibratorNextRef(
    private val calibrator: SixAxisCalibrator,
) : () -> Unit {
    override fun invoke() = calibrator.next()
}
