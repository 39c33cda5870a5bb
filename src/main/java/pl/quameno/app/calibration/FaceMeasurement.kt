package pl.quameno.app.calibration

import pl.quameno.app.recording.Vector3

/**
 * Wynik pomiaru jednej ścianki — obserwacje uśrednione w całym nieruchomym
 * odcinku.
 */
data class FaceMeasurement(
    val sensorFace: Face,
    /** Uśrednione przyspieszenie. */
    val accelerometerMean: Vector3,
    /** σ per oś dla pojedynczej próbki. */
    val accelerometerStd: Vector3,
    val accelerometerSampleCount: Long,
    /** Null, gdy pomiar idzie bez żyroskopu. */
    val gyroscopeMean: Vector3?,
    val gyroscopeStd: Vector3?,
    val gyroscopeSampleCount: Long,
    val durationNs: Long,
)
