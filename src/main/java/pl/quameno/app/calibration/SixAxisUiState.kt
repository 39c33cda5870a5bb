/*
 * Holds the assistant's current step index, that face's progress and the final outcome, and
 * derives the step, last-step and done flags from them.
 */
package pl.quameno.app.calibration

/** Stan sesji 6-axis dla ekranu asystenta. */
data class SixAxisUiState(
    val stepIndex: Int = 0,
    val progress: FaceProgress = FaceProgress.Settling,
    val outcome: SixAxisOutcome? = null,
) {
    val step: SixAxisStep
        get() = SixAxisStep.entries[stepIndex]

    val isLastStep: Boolean
        get() = stepIndex == SixAxisStep.entries.lastIndex

    val stepDone: Boolean
        get() = progress is FaceProgress.Done
}
