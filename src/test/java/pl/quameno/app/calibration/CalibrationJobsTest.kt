package pl.quameno.app.calibration

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import pl.quameno.app.MnowApplication
import pl.quameno.app.AppTestKit
import pl.quameno.app.R
import pl.quameno.app.host.AppHost
import pl.quameno.app.recording.Vector3
import pl.quameno.app.settings.AdministratorSettings
import pl.quameno.app.settings.SensorCapabilityStore

/**
 * J3 six-axis calibration, J4 IMU capability test and J6 daily calibration, driven through
 * MainActivity with Robolectric's sensor manager standing in for the tablet's IMU.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CalibrationJobsTest {
    @get:Rule val compose = AppTestKit.composeRule()

    private val app: MnowApplication get() = ApplicationProvider.getApplicationContext()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    private val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER, "accelerometer")
    private val gyroscope = sensor(Sensor.TYPE_GYROSCOPE, "gyroscope")
    private var clockNs = 1_000_000_000L
    private var rotation = 0

    @Before fun device() {
        sensors.addSensor(accelerometer)
        sensors.addSensor(gyroscope)
        // Set by the administrator: local upload target, so no registration screen comes first.
        app.administratorSettings.setUseProductionEndpoint(false)
    }

    /** A capture left waiting would hold ImuCapture's process-wide lock for the next test. */
    @After fun release() {
        app.sixAxisCalibrator.cancel()
        app.imuCalibrator.reset()
        AppTestKit.finish()
        AppHost.stop()
    }

    @Test fun sixAxisCalibrationIsFittedStoredAndShownAsSuccess() {
        sensors.setForceListenersToFail(true)
        launch()
        compose.waitUntil(5_000) { app.sixAxisCalibrator.state.value.progress is FaceProgress.Failed }
        sensors.setForceListenersToFail(false)
        click(R.string.six_axis_retry_step)
        measureAllFaces { index ->
            // Back from the second face re-measures the first one, then the second again.
            if (index == 1) {
                click(R.string.back)
                measure(SixAxisStep.FACE_UP)
                click(R.string.next)
                measure(SixAxisStep.FACE_DOWN)
            }
        }
        compose.onNodeWithText(app.getString(R.string.calibration_successful)).assertExists()
        val stored = SixAxisCalibrationStore(app).latest()!!
        assertVector(BIAS, stored.accelerometerBias, 1e-4)
        assertVector(SCALE, stored.accelerometerScale, 1e-4)
        assertVector(GYRO, stored.gyroscopeBias!!, 1e-6)
    }

    @Test fun imuTestAfterSixAxisStoresReportAndShowsLimit() {
        launch()
        measureAllFaces()
        click(R.string.next)
        // 200 Hz for the 1 s warm-up and 5 s measurement: 90 % of it gives 180 Hz.
        feed(6.1, reading(SixAxisStep.FACE_UP), hz = 200)
        compose.waitUntil(5_000) { app.sensorCapabilities.state.value.finishedAttempts == 1 }
        compose.onNodeWithText("180 Hz").assertExists()
        assertEquals(180, SensorCapabilityStore(app).load()?.stableLimitHz)
        click(R.string.next, substring = true)
        compose.onNodeWithText(app.getString(R.string.mount_tablet_title)).assertExists()
    }

    @Test fun settingsRetestWithoutGyroscopeStoresTheAccelerometerLimit() {
        sensors.removeSensor(gyroscope)
        storeSixAxisCalibration()
        launch()
        compose.onNodeWithTag("settings_open").performClick()
        compose.onNodeWithTag("settings_pin").performTextInput(AdministratorSettings.DEFAULT_PIN)
        compose.onNodeWithText(app.getString(R.string.continue_action)).performClick()
        compose.onNodeWithTag("settings_retest_sensors").performScrollTo().performClick()
        feed(6.1, reading(SixAxisStep.FACE_UP), hz = 200)
        compose.waitUntil(5_000) { app.sensorCapabilities.state.value.finishedAttempts == 1 }
        compose.onNodeWithText(app.getString(R.string.sensor_capability_stable_limit, 180)).assertExists()
        val report = SensorCapabilityStore(app).load()!!
        assertEquals("sensor missing", report.gyroscope.failure)
        assertEquals(200.0, report.accelerometer.measurement!!.effectiveHz, 1e-9)
    }

    @Test fun dailyCalibrationStoresCorrectedEntryAndMovesOn() {
        storeSixAxisCalibration()
        launch()
        click(R.string.next)
        click(R.string.calibrate)
        // Mounted 2° off level: settling 1.5 s, then 5 s of measurement.
        val tilt = Math.toRadians(2.0)
        feed(7.0, raw(doubleArrayOf(0.0, G * Math.sin(tilt), G * Math.cos(tilt))))
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText(app.getString(R.string.start_session)).fetchSemanticsNodes().isNotEmpty()
        }
        val entry = DailyCalibrationHistory(app).latest()!!
        assertEquals(1_000L, entry.sixAxisCalibratedAtMs)
        // The stored six-axis correction is applied: the corrected gravity is standard gravity.
        assertEquals(0.0, entry.comparison!!.sixAxisGravityErrorPercent!!, 0.01)
        assertEquals(2.0, Math.toDegrees(Math.atan2(entry.accelerometerMean.y, entry.accelerometerMean.z)), 0.01)
        assertEquals(entry, SixAxisCalibrationStore(app).dailyBaseline())
    }

    /** A six-axis calibration of the simulated sensor, made at 1000 ms: the app then opens at MOUNT_TABLET. */
    private fun storeSixAxisCalibration() {
        val faces = Face.entries.map { face ->
            val mean = raw(up(face)).let { Vector3(it[0], it[1], it[2]) }
            val still = Vector3(0.01, 0.01, 0.01)
            FaceMeasurement(face, mean, still, 500, Vector3(GYRO[0], GYRO[1], GYRO[2]), still, 500, 5_000_000_000)
        }
        SixAxisCalibrationStore(app).save(
            checkNotNull(buildSixAxisCalibration(faces, 1_000L, "accelerometer", "gyroscope", DeviceTemperature.UNKNOWN)),
        )
    }

    /** Starts the app and waits out LOADING (the session's NTS sync, which may retry for seconds). */
    private fun launch() {
        AppTestKit.launch()
        AppTestKit.onActivity { rotation = it.window.decorView.display.rotation }
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText(app.getString(R.string.loading)).fetchSemanticsNodes().isEmpty()
        }
    }

    private fun measureAllFaces(afterMeasuring: (Int) -> Unit = {}) {
        SixAxisStep.entries.forEachIndexed { index, step ->
            measure(step)
            afterMeasuring(index)
            click(if (index == SixAxisStep.entries.lastIndex) R.string.finish else R.string.next)
        }
    }

    private fun measure(step: SixAxisStep) {
        feed(6.0, reading(step))
        compose.waitUntil(5_000) { app.sixAxisCalibrator.state.value.let { it.step == step && it.stepDone } }
    }

    /**
     * The IMU: once the app listens, sends [seconds] of accelerometer [acc] and gyroscope readings
     * at [hz], with timestamps running on from the previous feed.
     */
    private fun feed(seconds: Double, acc: DoubleArray, hz: Int = 100) {
        compose.waitUntil(5_000) { sensors.listeners.isNotEmpty() }
        repeat((seconds * hz).toInt()) {
            clockNs += 1_000_000_000L / hz
            listOf(accelerometer to acc, gyroscope to GYRO).forEach { (sensor, values) ->
                sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(clockNs)
                        .setValues(FloatArray(3) { values[it].toFloat() }).build(),
                )
            }
        }
    }

    /** Waits out the touch guard, then taps the button labelled [text]. */
    private fun click(text: Int, substring: Boolean = false) {
        compose.waitForIdle()
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        compose.onNodeWithText(app.getString(text), substring = substring).performClick()
    }

    private fun sensor(type: Int, name: String): Sensor =
        ShadowSensor.newInstance(type).also {
            shadowOf(it).setName(name)
            shadowOf(it).setMinDelay(5_000)
        }

    /** The accelerometer at rest in the pose of [step], as the screen (at [rotation]) sees it. */
    private fun reading(step: SixAxisStep): DoubleArray {
        val screen = up(step.screenFace).let { Vector3(it[0], it[1], it[2]) }.toScreen(-rotation and 3)
        return raw(doubleArrayOf(screen.x, screen.y, screen.z))
    }

    private fun assertVector(expected: DoubleArray, actual: Vector3, delta: Double) =
        assertArrayEquals(expected, doubleArrayOf(actual.x, actual.y, actual.z), delta)

    private companion object {
        const val G = 9.80665
        /** The simulated accelerometer reads true / SCALE + BIAS per axis; the gyroscope reads GYRO at rest. */
        val SCALE = doubleArrayOf(1.02, 0.98, 1.01)
        val BIAS = doubleArrayOf(0.1, -0.2, 0.05)
        val GYRO = doubleArrayOf(0.003, -0.002, 0.001)

        fun raw(trueValue: DoubleArray) = DoubleArray(3) { trueValue[it] / SCALE[it] + BIAS[it] }

        /** Gravity's reaction, what an ideal accelerometer reads, with [face] up. */
        fun up(face: Face) = DoubleArray(3) { if (it == face.axis) G * face.sign else 0.0 }
    }
}
