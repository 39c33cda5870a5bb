/*
 * Runs one IMU calibration pass on a background coroutine and publishes its progress through a
 * state flow. start launches calibrate, which builds a DailyCalibrationSession from the available
 * sensors and feeds it every event from ImuCapture until the session finishes or the capture ends,
 * then maps that end to a CalibrationProgress. A Done result goes through save, which attaches a
 * daily comparison, appends the entry to the history and may store it as the six-axis daily
 * baseline. The running flag admits one pass at a time, and reset cancels the job and returns the
 * state to Idle.
 */
package pl.quameno.app.calibration

import android.content.Context
import android.hardware.Sensor
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.quameno.app.recording.ImuCapture
import pl.quameno.app.recording.ImuCaptureOutcome

/**
 * Wykonuje pomiar IMU i zapisuje jego wynik w [DailyCalibrationHistory].
 *
 * Pomiar liczy [DailyCalibrationSession], a pracą sensorów zarządza [ImuCapture].
 */
internal class ImuCalibrator(
    private val context: Context,
    private val history: DailyCalibrationHistory,
    private val sixAxisStore: SixAxisCalibrationStore,
    private val timing: CalibrationTiming = CalibrationTiming(),
    private val thresholds: StillnessThresholds = StillnessThresholds(),
) {
    private val capture = ImuCapture(context.applicationContext)

    /**
     * SupervisorJob keeps the scope usable for later start calls after one pass fails or is
     * cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set by start's compareAndSet and cleared only in the launched job's finally block.
     */
    private val running = AtomicBoolean(false)
    private var job: Job? = null
    private val _state = MutableStateFlow<CalibrationUiState>(CalibrationUiState.Idle)

    val state: StateFlow<CalibrationUiState> = _state.asStateFlow()

    fun latest(): ImuCalibration? = history.latest()

    fun start(): Boolean {
        // A call while a pass is running returns false and leaves the state untouched.
        if (!running.compareAndSet(false, true)) return false
        _state.value = CalibrationUiState.Running(CalibrationProgress.Settling)
        job = scope.launch {
            try {
                val progress = calibrate()
                _state.value = CalibrationUiState.Finished(progress)
            } catch (cause: CancellationException) {
                _state.value = CalibrationUiState.Idle
                throw cause
            } catch (cause: RuntimeException) {
                Log.w(TAG, "Kalibracja IMU przerwana", cause)
                _state.value = CalibrationUiState.Finished(
                    CalibrationProgress.Failed(CalibrationFailure.SENSOR_UNAVAILABLE),
                )
            } finally {
                running.set(false)
            }
        }
        return true
    }

    fun reset() {
        // cancel does not wait, so running stays true until the job's finally runs and an
        // immediate start may still return false.
        job?.cancel()
        job = null
        _state.value = CalibrationUiState.Idle
    }

    private suspend fun calibrate(): CalibrationProgress {
        val accelerometer = capture.sensor(Sensor.TYPE_ACCELEROMETER)
            ?: return CalibrationProgress.Failed(CalibrationFailure.SENSOR_UNAVAILABLE)

        // The gyroscope is optional; when it is null the session and the sensor list use the
        // accelerometer alone.
        val gyroscope = capture.sensor(Sensor.TYPE_GYROSCOPE)

        val session = DailyCalibrationSession(
            withGyroscope = gyroscope != null,
            accelerometerSensor = describeSensor(accelerometer),
            gyroscopeSensor = gyroscope?.let { describeSensor(it) },
            thresholds = thresholds,
            timing = timing,
            correction = sixAxisStore.latest(),
            temperature = DeviceTemperature.read(context),
        )

        val sensorTypes = buildList {
            add(Sensor.TYPE_ACCELEROMETER)
            if (gyroscope != null) add(Sensor.TYPE_GYROSCOPE)
        }

        // Integer division truncates; for example, settleNs of 2_000_000_000 and measureNs of
        // 5_000_000_000 give 7000 + 2000 = 9000 ms.
        val timeoutMs = ((timing.settleNs + timing.measureNs) / NANOSECONDS_PER_MILLISECOND) +
            TIMEOUT_MARGIN_MS

        var lastProgress: CalibrationProgress = CalibrationProgress.Settling
        val outcome = capture.run(
            sensorTypes = sensorTypes,
            timeoutMs = timeoutMs,
        ) { event ->
                val progress = session.add(event)
                // Publishes only on a change and never once finished, so the final state is set by
                // start after save has run.
                if (progress != lastProgress) {
                    lastProgress = progress
                    if (!session.isFinished) _state.value = CalibrationUiState.Running(progress)
                }
                // Turns false as soon as the session finishes.
                !session.isFinished
        }

        // A finished session wins over any capture outcome; a missing sensor or failed
        // registration means SENSOR_UNAVAILABLE, and every other outcome means INSUFFICIENT_DATA.
        val result: CalibrationProgress = when {
            session.isFinished -> session.progress
            outcome == ImuCaptureOutcome.SENSOR_MISSING ||
                outcome == ImuCaptureOutcome.REGISTRATION_FAILED ->
                CalibrationProgress.Failed(CalibrationFailure.SENSOR_UNAVAILABLE)
            else -> CalibrationProgress.Failed(CalibrationFailure.INSUFFICIENT_DATA)
        }

        // Only Done results are saved; failures return without touching the history.
        val final = if (result is CalibrationProgress.Done) {
            CalibrationProgress.Done(save(result.calibration))
        } else {
            result
        }
        Log.i(TAG, "Kalibracja IMU: $final")
        return final
    }

    private fun save(calibration: ImuCalibration): ImuCalibration {
        // A stored baseline counts only if it was taken under the same six-axis calibration
        // timestamp; otherwise the comparison gets null.
        val sixAxisBaseline = sixAxisStore.dailyBaseline()?.takeIf {
            it.sixAxisCalibratedAtMs == calibration.sixAxisCalibratedAtMs
        }
        val withComparison = calibration.copy(
            comparison = compareDaily(
                current = calibration,
                baseline = sixAxisBaseline,
                previous = history.latestReliable(),
            ),
        )

        // Wpis niewiarygodny tylko pokazuje problem i zostaje poza najnowszym punktem odniesienia.
        history.add(withComparison)
        // The first reliable entry carrying a six-axis timestamp with no matching baseline becomes
        // the new baseline.
        if (sixAxisBaseline == null &&
            !withComparison.unreliable &&
            withComparison.sixAxisCalibratedAtMs != null
        ) {
            sixAxisStore.saveDailyBaseline(withComparison)
        }
        return withComparison
    }

    private companion object {
        const val TAG = "MnowImuCalibration"

        const val NANOSECONDS_PER_MILLISECOND = 1_000_000L

        // Margines na rejestrację sensora i opóźnienie dostarczenia zdarzeń
        // poza fazami stabilizacji i pomiaru.
        const val TIMEOUT_MARGIN_MS = 2_000L
    }
}

/**
 * Joins the sensor's vendor, name and version with slashes.
 */
fun describeSensor(sensor: Sensor): String = "${sensor.vendor}/${sensor.name}/${sensor.version}"
