/*
 * Enumerates the three failure reasons carried by CalibrationProgress.Failed.
 */
package pl.quameno.app.calibration

enum class CalibrationFailure {
    INSUFFICIENT_DATA,
    IMPLAUSIBLE_GRAVITY,
    SENSOR_UNAVAILABLE,
}
