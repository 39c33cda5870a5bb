package pl.quameno.app.calibration

/** Wynik sesji kalibracji 6-axis: zapisana kalibracja albo niepowodzenie. */
sealed interface SixAxisOutcome {
    data class Success(val calibration: SixAxisCalibration) : SixAxisOutcome
    /**
     * Returned when no accelerometer exists or no calibration could be built.
     */
    data object Failed : SixAxisOutcome
}
