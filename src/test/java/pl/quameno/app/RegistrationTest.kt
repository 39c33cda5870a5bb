/*
 * Robolectric tests that register the device by showing QR codes to the scanner's camera.
 * CapturingShadowCamera keeps the camera the scanner opens, and AppTestKit.showQr delivers a
 * preview frame through that camera. A test must therefore wait until lastOpened is set before it
 * shows a code. The first test covers the permission request, a rejected code and then an accepted
 * one. The second starts registered and calibrated, with the camera already granted, and replaces
 * the registration from the settings.
 */
package pl.quameno.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.quameno.app.AppTestKit.TOKEN
import pl.quameno.app.AppTestKit.app
import pl.quameno.app.AppTestKit.awaitText
import pl.quameno.app.AppTestKit.openSettings
import pl.quameno.app.AppTestKit.showQr
import pl.quameno.app.AppTestKit.shows
import pl.quameno.app.settings.ProductionRegistration

/** J2: registering the device by its QR code, from REGISTER and again from the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [CapturingShadowCamera::class])
class RegistrationTest {
    @get:Rule val compose = AppTestKit.composeRule()

    @After fun finish() = AppTestKit.finish()

    @Test
    fun registersFromRegisterScreenAfterCameraPermission() {
        AppTestKit.launch()
        compose.awaitText("Zarejestruj urządzenie")
        compose.onNodeWithText("Zeskanuj kod QR").performClick()
        // Robolectric shows no dialog, so the test reads the activity's last permission request
        // and checks that it asked for CAMERA alone. It then grants CAMERA in the shadow and
        // delivers the result itself.
        AppTestKit.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The camera opens after the grant is handled; until then lastOpened is null and showQr
        // would have no camera to use.
        compose.waitUntil(5_000) { CapturingShadowCamera.lastOpened != null }

        // A v=2 code is rejected. The error text is matched as a substring, and no registration
        // may be saved.
        showQr("quameno://register?v=2&deviceId=ab12-cd34&token=$TOKEN")
        compose.awaitText("Nie udało się zarejestrować urządzenia: Parser URI: v != \"1\"", substring = true)
        assertFalse(app.administratorSettings.hasProductionRegistration())

        // The same device id and token with v=1 is accepted. The scanner then releases its camera.
        showQr("quameno://register?v=1&deviceId=ab12-cd34&token=$TOKEN")
        compose.awaitText("Urządzenie zarejestrowane")
        assertEquals(ProductionRegistration("ab12-cd34", TOKEN), app.administratorSettings.productionRegistration())
        assertTrue(shadowOf(CapturingShadowCamera.lastOpened).isReleased)
        compose.onNodeWithText("Dalej").performClick()
        // Saving a registration without a calibration leads on to the 6D calibration screen.
        compose.awaitText("Kalibracja 6D")
    }

    @Test
    fun newTokenScannedFromSettingsReplacesRegistration() {
        // With CAMERA granted before launch, scanning from the settings opens the camera with no
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppTestKit.launch(registeredAndCalibrated = true)
        compose.awaitText("Zamocuj tablet")
        compose.openSettings()
        compose.onNodeWithTag("settings_scan_token").performClick()
        compose.waitUntil(5_000) { CapturingShadowCamera.lastOpened != null }

        // A token of 43 characters that differs from TOKEN, so the saved pair shows whether the
        // registration was replaced.
        val token = "Z".repeat(43)
        showQr("quameno://register?v=1&deviceId=ef56-gh78&token=$token")
        // The scanner's text leaving the screen marks the scan as handled.
        compose.waitUntil(5_000) { !compose.shows("Zeskanuj kod QR") }
        assertEquals(ProductionRegistration("ef56-gh78", token), app.administratorSettings.productionRegistration())
        // Only the first registration shows the "registered" screen.
        assertFalse(compose.shows("Urządzenie zarejestrowane"))
        assertTrue(compose.shows("Zamocuj tablet"))
    }
}
