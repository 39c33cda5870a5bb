/*
 * Lists calibration modes, of which DAILY_IDLE is the only one.
 */
package pl.quameno.app.calibration

enum class CalibrationMode {
    DAILY_IDLE,
}
