package pl.quameno.app.calibration

/** Jedna z sześciu pozycji urządzenia mierzonych w kalibracji 6-axis. */
enum class SixAxisStep(val screenFace: Face) {
    /**
     * Declaration order is the step order, because stepIndex indexes entries.
     */
    FACE_UP(Face.Z_POSITIVE),
    FACE_DOWN(Face.Z_NEGATIVE),
    RIGHT_SIDE_DOWN(Face.X_NEGATIVE),
    LEFT_SIDE_DOWN(Face.X_POSITIVE),
    TOP_SIDE_DOWN(Face.Y_NEGATIVE),
    BOTTOM_SIDE_DOWN(Face.Y_POSITIVE),
}
