package pl.quameno.app.ui.flow

/** Internal stage of the post-registration startup flow. */
internal enum class StartupStage {
    /**
     * Every constant needs its own branch in resolveScreen.
     */
    MOUNT_TABLET,
    DAILY_CALIBRATION,
    DONE,
}
