/*
 * Models progress as a closed set: settling, measuring with a fraction and movement flag, done
 * with a result, or failed.
 */
package pl.quameno.app.calibration

sealed interface CalibrationProgress {
    data object Settling : CalibrationProgress

    data class Measuring(
        val fraction: Double,
        val moving: Boolean = false,
    ) : CalibrationProgress

    data class Done(
        val calibration: ImuCalibration,
    ) : CalibrationProgress

    data class Failed(val reason: CalibrationFailure) : CalibrationProgress
}
