package pl.quameno.app.ui.flow

/**
 * Which top-level screen the startup/main flow currently shows.
 */
internal enum class AppScreen {
    /**
     * Declaration order is not screen precedence; resolveScreen decides which screen wins.
     */
    LOADING,
    REGISTER,
    REGISTERED,
    SIX_AXIS,
    SIX_AXIS_RESULT,
    IMU_TEST,
    MOUNT_TABLET,
    DAILY_CALIBRATION,
    START_SESSION,
    RUNNING,
}
