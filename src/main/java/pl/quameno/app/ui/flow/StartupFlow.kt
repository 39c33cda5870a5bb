package pl.quameno.app.ui.flow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.quameno.app.calibration.SixAxisOutcome

/**
 * Mutable startup-flow state. The stage moves on through the [afterSixAxisSuccess] /
 * [afterImuTest] / [afterMountTablet] / [afterDailyCalibration] transitions below.
 *
 * Stage order: 6-axis calibration → (optional) IMU test → mount tablet → daily calibration → done.
 */
internal class StartupFlow {
    /**
     * Starts at MOUNT_TABLET so that once a 6-axis calibration exists, mounting comes next. Until
     * then resolveScreen shows SIX_AXIS whatever the stage.
     */
    var stage by mutableStateOf(StartupStage.MOUNT_TABLET)
    var showRegistered by mutableStateOf(false)
    var sixAxisRequested by mutableStateOf(false)
    var sixAxisOutcome by mutableStateOf<SixAxisOutcome?>(null)
    /**
     * This is a plain field, not Compose state, so changing it never triggers recomposition.
     */
    var sixAxisInProgress = false
    var imuTestPending by mutableStateOf(false)

    /**
     * Successful 6-axis calibration: clears the result screen and moves on to mount-tablet. When
     * [runImuTest] is true the IMU test runs first.
     */
    fun afterSixAxisSuccess(runImuTest: Boolean = false) {
        sixAxisOutcome = null
        sixAxisRequested = false
        sixAxisInProgress = false
        // This is set in the same call that clears sixAxisOutcome, so the IMU test replaces the
        // result screen at once.
        imuTestPending = runImuTest
        stage = StartupStage.MOUNT_TABLET
    }

    /** The IMU test finished: move on to mount-tablet. */
    fun afterImuTest() {
        // The stage is left unchanged. afterSixAxisSuccess already set MOUNT_TABLET, so clearing
        // the flag is enough.
        imuTestPending = false
    }

    /** Mount-tablet confirmed: move to the daily-calibration step, or straight to done when disabled. */
    fun afterMountTablet(dailyCalibrationEnabled: Boolean) {
        stage = if (dailyCalibrationEnabled) StartupStage.DAILY_CALIBRATION else StartupStage.DONE
    }

    /** Daily-calibration complete: proceed to the main app. */
    fun afterDailyCalibration() {
        stage = StartupStage.DONE
    }
}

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
