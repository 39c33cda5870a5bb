/*
 * A Compose disposal result that resets the application's IMU calibrator when its effect leaves
 * composition.
 */
package pl.quameno.app

import androidx.compose.runtime.DisposableEffectResult

internal class ImuCalibratorDisposer(
    private val app: MnowApplication,
) : DisposableEffectResult {
    override fun dispose() {
        app.imuCalibrator.reset()
    }
}
