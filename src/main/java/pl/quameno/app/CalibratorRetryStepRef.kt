/*
 * Wraps the six-axis calibrator's retry-step call as a no-argument callback object.
 */
package pl.quameno.app

import pl.quameno.app.calibration.SixAxisCalibrator

internal class CalibratorRetryStepRef(
    private val calibrator: SixAxisCalibrator,
) : () -> Unit {
    override fun invoke() = calibrator.retryStep()
}
