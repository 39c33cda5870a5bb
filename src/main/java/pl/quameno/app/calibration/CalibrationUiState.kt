/*
 * UI state is idle, or running or finished, where the latter two each carry a CalibrationProgress.
 */
package pl.quameno.app.calibration

sealed interface CalibrationUiState {
    data object Idle : CalibrationUiState

    data class Running(
        val progress: CalibrationProgress,
    ) : CalibrationUiState

    data class Finished(
        val progress: CalibrationProgress,
    ) : CalibrationUiState
}
