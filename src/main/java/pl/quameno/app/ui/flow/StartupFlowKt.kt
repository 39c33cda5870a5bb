@file:JvmName("StartupFlowKt")

package pl.quameno.app.ui.flow

import pl.quameno.app.calibration.SixAxisOutcome

/**
 * Pure resolver for which top-level screen to show. Precedence: registration → registered
 * confirmation → 6-axis result → IMU test → loading → running → mount-tablet / daily-calibration /
 * start-session (once a 6-axis calibration exists and none is requested), otherwise 6-axis.
 *
 * [isFullRecording] brings the user straight back to the running screen, ahead of the 6-axis,
 * mount and daily-calibration steps.
 *
 * [imuTestPending] (default false) places the IMU test after the 6-axis result and before the
 * loading screen.
 */
internal fun resolveScreen(
    isLoading: Boolean,
    registrationRequired: Boolean,
    showRegistered: Boolean,
    hasSixAxisCalibration: Boolean,
    sixAxisRequested: Boolean,
    sixAxisOutcome: SixAxisOutcome?,
    isFullRecording: Boolean,
    stage: StartupStage,
    imuTestPending: Boolean = false,
): AppScreen = when {
    registrationRequired -> AppScreen.REGISTER
    showRegistered -> AppScreen.REGISTERED
    // This ranks above imuTestPending, so the result stays visible until afterSixAxisSuccess
    // clears it.
    sixAxisOutcome != null -> AppScreen.SIX_AXIS_RESULT
    imuTestPending -> AppScreen.IMU_TEST
    // This sits below the IMU test, so loading never interrupts a running test.
    isLoading -> AppScreen.LOADING
    isFullRecording -> AppScreen.RUNNING
    // A requested recalibration overrides an existing calibration and shows SIX_AXIS. When has no
    // else branch, so every new StartupStage needs a branch here.
    hasSixAxisCalibration && !sixAxisRequested -> when (stage) {
        StartupStage.MOUNT_TABLET -> AppScreen.MOUNT_TABLET
        StartupStage.DAILY_CALIBRATION -> AppScreen.DAILY_CALIBRATION
        StartupStage.DONE -> AppScreen.START_SESSION
    }
    else -> AppScreen.SIX_AXIS
}
