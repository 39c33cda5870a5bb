/*
 * Drives the administrator settings screen of the running app under Robolectric on a landscape
 * tablet layout. Each test launches a registered, calibrated app, opens settings through
 * AppTestKit.openSettings, and then checks two things: the text on screen and the state the app
 * reads back from currentConfig, administratorSettings, segmentStore and sensorCapabilities. Any
 * state the app must see at launch is prepared before start() is called: stored segments,
 * filesystem stats, connectivity and the always-send-location flag. AppTestKit.finish runs after
 * every test.
 */
package pl.quameno.app

import android.location.LocationManager
import android.net.ConnectivityManager
import android.text.format.Formatter
import androidx.compose.ui.test.*
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import pl.quameno.app.AppTestKit.app
import pl.quameno.app.AppTestKit.awaitText
import pl.quameno.app.AppTestKit.openSettings
import pl.quameno.app.AppTestKit.shows
import pl.quameno.app.config.Deployment
import pl.quameno.app.host.AppHost

/** J14: the administrator settings behind the PIN, each stored and applied where the app reads it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsTest {
    @get:Rule val compose = AppTestKit.composeRule()

    @After fun finish() = AppTestKit.finish()

    /**
     * Launches registered and calibrated, then blocks until the mount screen's text appears, so
     * later taps act on a rendered screen.
     */
    private fun start() {
        AppTestKit.launch(registeredAndCalibrated = true)
        compose.awaitText("Zamocuj tablet")
    }

    /**
     * Settings controls sit in a scrolling list, so each tap scrolls its node into view first.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * performTextInput appends to the field's current text, and the PIN test relies on that.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    @Test
    fun pinGuardsSettingsAndCanBeChanged() {
        start()
        // A wrong PIN gets the error text, and the same field then takes the accepted PIN "3289".
        compose.openSettings("1111")
        compose.onNodeWithText("Nieprawidłowy PIN").assertExists()
        type("settings_pin", "3289")
        compose.onNodeWithText("Kontynuuj").performClick()
        // The version text is only visible once past the PIN.
        compose.onNodeWithText("1.09 (e957a0b1)").assertExists()
        tap("settings_change_pin")
        // A three-digit PIN is refused with the failure message, and both fields keep "123" for
        // the next inputs to extend.
        type("settings_new_pin", "123")
        type("settings_confirm_new_pin", "123")
        compose.onNodeWithText("Zapisz").performClick()
        compose.onNodeWithText("Nie udało się zmienić PIN-u.").assertExists()
        type("settings_new_pin", "4") // appended: "1234"
        type("settings_confirm_new_pin", "4")
        compose.onNodeWithText("Zapisz").performClick()
        // After closing, the old PIN is rejected and only the new "1234" opens settings again.
        compose.onNodeWithTag("settings_done").performClick()
        compose.openSettings("3289")
        compose.onNodeWithText("Nieprawidłowy PIN").assertExists()
        type("settings_pin", "1234")
        compose.onNodeWithText("Kontynuuj").performClick()
        compose.onNodeWithTag("settings_change_pin").assertExists()
    }

    @Test
    fun samplingUploadTargetAndDailyCalibrationAreApplied() {
        start()
        compose.openSettings()
        tap("settings_sampling_60")
        tap("settings_save_sampling")
        // One saved rate applies to both the accelerometer and the gyroscope.
        assertEquals(60, app.currentConfig().sensors.accelerometer.samplingHz)
        assertEquals(60, app.currentConfig().sensors.gyroscope.samplingHz)
        // Baseline before the toggle: the production deployment with its device id.
        assertEquals(Deployment.PRODUCTION, app.currentConfig().server.deployment)
        assertEquals("ab12-cd34", app.currentConfig().deviceId)
        tap("settings_production_endpoint")
        // The toggle is stored asynchronously, so wait up to 5 s for the flag before reading a
        // config that by then uses the local test deployment and device id.
        compose.waitUntil(5_000) { !app.administratorSettings.useProductionEndpoint() }
        assertEquals(Deployment.LOCAL_TEST, app.currentConfig().server.deployment)
        assertEquals("test-0001", app.currentConfig().deviceId)
        // With daily calibration switched on, closing settings leads through one "Dalej" press
        // before the ready text appears.
        tap("settings_daily_calibration")
        compose.onNodeWithTag("settings_done").performClick()
        compose.onNodeWithText("Dalej").performClick()
        compose.awaitText("Gotowy do pracy")
    }

    @Test
    fun storageFiguresAndClearingUnsentData() {
        // One unsent segment of a tenth of the quota, its retry not due yet.
        val file = File(app.filesDir, "sensor-segments/old.seg").apply { parentFile!!.mkdirs(); writeText("x") }
        val id = app.segmentStore.createWriting("old-session", file.path, 1_000).batchId
        // 53,687,091 bytes is the size the screen must show as "10%" below.
        app.segmentStore.markReady(id, file.path, 2_000, 1, 53_687_091, "sum")
        app.segmentStore.markUploading(id)
        // Marked retryable with the retry an hour away, so the segment stays pending instead of
        // being sent at once.
        app.segmentStore.markRetryable(id, System.currentTimeMillis() + 3_600_000)
        // 1,000,000 blocks in total and 500,000 free and available; the free-space text below is
        // derived from the 500,000.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)
        // Offline, so the background upload leaves the segment unsent.
        AppHost.start()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start()
        compose.openSettings()
        compose.awaitText("10%")
        // Formats the expected size the same way the app's text is built, so the comparison does
        // not depend on the locale or units.
        val free = Formatter.formatShortFileSize(app, 500_000L * ShadowStatFs.BLOCK_SIZE)
        compose.onNodeWithText("$free wolnego miejsca").assertExists()
        // Clearing needs a second, confirming tap; deletion then runs asynchronously, hence the
        // wait for zero pending segments before checking the file and the "0%" figure.
        tap("settings_clear_unsent")
        tap("settings_confirm_clear")
        compose.waitUntil(5_000) { app.segmentStore.pendingSegmentCount() == 0 }
        assertFalse(file.exists())
        compose.awaitText("0%")
    }

    @Test
    fun alwaysSendLocationLocksClearingUntilSwitchedOff() {
        // Stored before launch, and with location enabled, so the app starts location recording as
        // it comes up.
        app.administratorSettings.setAlwaysSendLocation(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        start()
        compose.openSettings()
        compose.onNodeWithText("Zakończ sesję przed usunięciem danych.").assertExists()
        // While recording, both clearing and recalibration are disabled.
        compose.onNodeWithTag("settings_clear_unsent").assertIsNotEnabled()
        compose.onNodeWithTag("settings_recalibrate").assertIsNotEnabled()
        // Pulls started-service intents until nextStartedService returns null, and passes if any
        // of them carries the location recording action.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.action == START_LOCATION })
        tap("settings_always_send_location")
        compose.waitUntil(5_000) { !app.administratorSettings.alwaysSendLocation() }
    }

    @Test
    fun retestRecalibrateAndRegistrationReset() {
        start()
        compose.openSettings()
        tap("settings_retest_sensors")
        // The retest may already have finished by the time this is read, so either a running test
        // or a finished attempt counts.
        assertTrue(app.sensorCapabilities.state.value.let { it.running || it.finishedAttempts > 0 })
        tap("settings_recalibrate")
        // Recalibration replaces the mount screen with the six-axis calibration screen.
        compose.awaitText("Kalibracja 6D")
        assertFalse(compose.shows("Zamocuj tablet"))
        compose.openSettings()
        // Resetting the production registration returns to the registration screen and clears the
        // stored registration; the settings button is gone there.
        tap("settings_reset_production")
        compose.awaitText("Zarejestruj urządzenie")
        assertFalse(app.administratorSettings.hasProductionRegistration())
        compose.onNodeWithTag("settings_open").assertDoesNotExist()
    }

    private companion object {
        const val START_LOCATION = "pl.quameno.app.action.START_LOCATION_RECORDING"
    }
}
