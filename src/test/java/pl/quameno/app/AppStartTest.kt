/*
 * Robolectric tests, on a landscape 1280x800 tablet configuration, that launch MainActivity
 * through AppTestKit and check which screen the app starts on. Each test takes its compose rule
 * from AppTestKit.composeRule and closes the activity in finish, so nothing carries into the next
 * test. The configuration-error case swaps in the MissingConfigAssets shadow, so config.json
 * cannot be opened.
 */
package pl.quameno.app

import androidx.compose.ui.test.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.quameno.app.AppTestKit.awaitText
import pl.quameno.app.AppTestKit.shows

/** J1 (start: first screen, or ConfigurationError) and J5 (mounting the tablet). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AppStartTest {
    /**
     * Queued composition runs on the main thread each time Espresso waits for idle, so screens
     * update while a test polls.
     */
    @get:Rule val compose = AppTestKit.composeRule()

    /**
     * Closes the activity that AppTestKit.launch opened.
     */
    @After fun finish() = AppTestKit.finish()

    @Test
    fun shippedConfigStartsAtRegister() {
        AppTestKit.launch()
        // Polls for up to 60 s, then idles the main looper 600 ms so the touch guard lets the next
        // click through.
        compose.awaitText("Zarejestruj urządzenie")
        compose.onNodeWithText("Zeskanuj kod QR").assertExists()
        // With no registration saved, the settings entry point is not shown.
        compose.onNodeWithTag("settings_open").assertDoesNotExist()
    }

    /**
     * MissingConfigAssets makes opening config.json throw FileNotFoundException, so loading the
     * configuration fails.
     */
    @Test
    @Config(shadows = [MissingConfigAssets::class])
    fun configThatFailsToLoadShowsConfigurationError() {
        AppTestKit.launch()
        compose.awaitText("Błąd konfiguracji aplikacji")
        compose.onNodeWithText("Skontaktuj się z administratorem.").assertExists()
        assertFalse(compose.shows("Zeskanuj kod QR"))
    }

    /** Daily calibration is on by default; SettingsTest switches it off and mounting leads to START_SESSION. */
    @Test
    fun mountedTabletGoesToDailyCalibration() {
        // Saves a registration and a six-axis calibration before launch, so the app skips
        // registering.
        AppTestKit.launch(registeredAndCalibrated = true)
        compose.awaitText("Zamocuj tablet")
        compose.onNodeWithText("Dalej").performClick()
        compose.awaitText("Kalibracja dzienna")
        compose.onNodeWithText("Kalibruj").assertExists()
    }
}
