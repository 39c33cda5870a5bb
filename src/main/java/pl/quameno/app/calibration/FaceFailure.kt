package pl.quameno.app.calibration

/** Why a face could not be measured. */
enum class FaceFailure {
    /**
     * This is the only failure reason, so matches on it are exhaustive.
     */
    SENSOR_UNAVAILABLE,
}
