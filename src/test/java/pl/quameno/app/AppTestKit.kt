package pl.quameno.app

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import pl.quameno.app.calibration.AxisCorrection
import pl.quameno.app.calibration.DeviceTemperature
import pl.quameno.app.calibration.SixAxisCalibration
import pl.quameno.app.calibration.SixFaceCalibrationResult
import pl.quameno.app.host.AndroidKeyStoreStandIn
import pl.quameno.app.host.AppHost
import pl.quameno.app.recording.Vector3
import pl.quameno.app.settings.AdministratorSettings
import pl.quameno.app.settings.ProductionRegistration
import pl.quameno.app.ui.components.TouchDebounce

/** Starts the app as a tablet does and drives it: settings PIN, a QR code before the camera. */
object AppTestKit {
    val TOKEN = "tok_" + "A1b2-C3d4_".repeat(4)
    val app: MnowApplication get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The rule for tests that drive MainActivity. Its StandardTestDispatcher queues composition and
     * effects, which Espresso's idling (on each wait for idle) runs on the main thread, as on a
     * device; the default unconfined one applies composition on whichever thread set the state,
     * such as the view model's Dispatchers.IO.
     */
    @OptIn(ExperimentalTestApi::class)
    fun composeRule(): ComposeTestRule {
        val dispatcher = StandardTestDispatcher()
        val rule = createEmptyComposeRule(dispatcher)
        val queued = object : IdlingResource {
            override fun getName() = "queued composition"
            override fun isIdleNow(): Boolean {
                Snapshot.sendApplyNotifications()
                dispatcher.scheduler.runCurrent()
                return true
            }
            override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
        }
        return object : ComposeTestRule by rule {
            override fun apply(base: Statement, description: Description) = object : Statement() {
                override fun evaluate() {
                    IdlingRegistry.getInstance().register(queued)
                    try { rule.apply(base, description).evaluate() } finally { IdlingRegistry.getInstance().unregister(queued) }
                }
            }

            // While a condition is polled, the main looper and the queue run, as on a device.
            override fun waitUntil(timeoutMillis: Long, condition: () -> Boolean) =
                rule.waitUntil(timeoutMillis) { Espresso.onIdle(); condition() }
        }
    }

    /**
     * Launches MainActivity with a back camera and location granted, after clearing what androidx
     * and the app keep in statics, which outlive the process Robolectric makes per test.
     */
    fun launch(registeredAndCalibrated: Boolean = false) {
        AndroidKeyStoreStandIn.install()
        AppHost.start()
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        for (name in listOf("lastAcceptedAtMs", "screenShownAtMs")) {
            TouchDebounce::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        }
        CapturingShadowCamera.lastOpened = null
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (registeredAndCalibrated) {
            check(app.administratorSettings.saveProductionRegistration(ProductionRegistration("ab12-cd34", TOKEN)))
            val axis = AxisCorrection(0.0, 1.0)
            val zero = Vector3(0.0, 0.0, 0.0)
            app.sixAxisStore.save(SixAxisCalibration(1_700_000_000_000, SixFaceCalibrationResult(axis, axis, axis),
                null, emptyMap(), 600, 0, zero, null, "accelerometer", null, DeviceTemperature.UNKNOWN))
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Closes the activity, and with it the view model's work, so nothing outlives its test. */
    fun finish() {
        scenario?.close()
        scenario = null
    }

    fun onActivity(action: (MainActivity) -> Unit) {
        scenario!!.onActivity(action)
    }

    /** Waits until a node shows [text] (or contains it), then lets the 500 ms touch guard pass. */
    fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) {
        waitUntil(60_000) { shows(text, substring) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    fun ComposeTestRule.openSettings(pin: String = AdministratorSettings.DEFAULT_PIN) {
        onNodeWithTag("settings_open").performClick()
        onNodeWithTag("settings_pin").performTextInput(pin)
        onNodeWithText("Kontynuuj").performClick()
    }

    /** Hands the scanner's camera one 640x480 NV21 preview frame showing [text] as a QR code. */
    fun showQr(text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) {
            val dark = x - 170 in 0 until 300 && y - 90 in 0 until 300 && matrix[x - 170, y - 90]
            frame[y * 640 + x] = (if (dark) 16 else 235).toByte()
        }
        onActivity { shadowOf(CapturingShadowCamera.lastOpened).invokePreviewCallback(frame) }
    }
}
