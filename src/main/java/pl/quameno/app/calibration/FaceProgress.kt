/*
 * Represents face measurement progress as nested states: Measuring and Moving carry a fraction,
 * WrongFace allows a null face, Done holds the measurement, Failed a reason.
 */
package pl.quameno.app.calibration

interface FaceProgress {
    data object Settling : FaceProgress
    data class Measuring(val fraction: Double) : FaceProgress
    data class Moving(val fraction: Double) : FaceProgress
    data class WrongFace(val detected: Face?) : FaceProgress
    data class Done(val measurement: FaceMeasurement) : FaceProgress
    data class Failed(val reason: FaceFailure) : FaceProgress
}
