/*
 * Checks screen choice as a pure function and StartupFlow as a plain object, with no Android host.
 * resolveScreen gets eight flags and a startup stage. The first test clears the flags in order of
 * precedence, so each step shows that a flag loses only to those above it, and that the stage
 * decides only once the screen flags are off.
 */
package pl.quameno.app.ui.flow

import org.junit.Assert.assertEquals
import org.junit.Test
import pl.quameno.app.calibration.SixAxisOutcome

/** Which screen wins (resolveScreen) and how the startup stages move on (StartupFlow). */
class ScreenOrderTest {
    @Test
    fun eachScreenGivesWayOnlyToThoseAboveIt() {
        // Every flag set, then cleared one at a time in order of precedence.
        val on = BooleanArray(8) { true }
        // Flag 2 is passed as a Failed outcome when set and as null when clear.
        fun screen(stage: StartupStage = StartupStage.MOUNT_TABLET) = resolveScreen(registrationRequired = on[0],
            showRegistered = on[1], sixAxisOutcome = SixAxisOutcome.Failed.takeIf { on[2] }, imuTestPending = on[3],
            isLoading = on[4], isFullRecording = on[5], sixAxisRequested = on[6], hasSixAxisCalibration = on[7], stage = stage)
        val order = listOf(AppScreen.REGISTER, AppScreen.REGISTERED, AppScreen.SIX_AXIS_RESULT, AppScreen.IMU_TEST,
            AppScreen.LOADING, AppScreen.RUNNING, AppScreen.SIX_AXIS)
        order.forEachIndexed { flag, expected ->
            assertEquals(expected, screen())
            on[flag] = false
        }
        // With flags 0 to 6 clear and a calibration present, the stage picks the screen.
        assertEquals(AppScreen.MOUNT_TABLET, screen())
        assertEquals(AppScreen.DAILY_CALIBRATION, screen(StartupStage.DAILY_CALIBRATION))
        assertEquals(AppScreen.START_SESSION, screen(StartupStage.DONE))
        on[7] = false
        // Without six-axis calibration, DONE still leads to SIX_AXIS.
        assertEquals(AppScreen.SIX_AXIS, screen(StartupStage.DONE))
    }

    @Test
    fun sixAxisSuccessAndImuTestLeadToMountTablet() {
        val flow = StartupFlow()
        flow.sixAxisOutcome = SixAxisOutcome.Failed
        flow.sixAxisRequested = true
        flow.stage = StartupStage.DONE
        // Even from DONE, success clears the outcome and the request, sets imuTestPending and
        // moves to MOUNT_TABLET.
        flow.afterSixAxisSuccess(runImuTest = true)
        assertEquals(listOf(null, false, true, StartupStage.MOUNT_TABLET),
            listOf(flow.sixAxisOutcome, flow.sixAxisRequested, flow.imuTestPending, flow.stage))
        flow.afterImuTest()
        assertEquals(false to StartupStage.MOUNT_TABLET, flow.imuTestPending to flow.stage)
        // afterMountTablet's two ways are driven through the app in AppStartTest and SettingsTest.
    }
}
