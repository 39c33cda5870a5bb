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
