/*
 * Runs a six-face IMU calibration. Each call to begin, next, back or retryStep starts a background
 * measurement for one SixAxisStep, and ImuCapture events go into a FaceMeasurementSession whose
 * progress is published through a StateFlow. Completed faces are kept in a map keyed by step, and
 * finish combines them into a calibration, saves it and stores the outcome in the state. Public
 * methods lock the instance, and the coroutine takes the same lock before writing, so it drops its
 * result if the step index has moved on.
 */
package pl.quameno.app.calibration

import android.content.Context
import android.hardware.Sensor
import android.util.Log
import android.view.Surface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pl.quameno.app.recording.ImuCapture
import pl.quameno.app.recording.ImuCaptureOutcome

/**
 * Orkiestruje zbieranie pomiarów sześciu ścianek i zapis kalibracji 6-axis.
 */
class SixAxisCalibrator(
    private val context: Context,
    private val store: SixAxisCalibrationStore,
    private val thresholds: StillnessThresholds = StillnessThresholds(),
    private val timing: FaceMeasurementTiming = FaceMeasurementTiming(),
) {
    private val capture = ImuCapture(context.applicationContext)
    /**
     * SupervisorJob keeps one failed measurement coroutine from cancelling the scope, so later
     * measure calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null

    private var displayRotation: Int = Surface.ROTATION_0
    /**
     * measure removes a step before redoing it, so entries follow the order faces were completed,
     * not enum order.
     */
    private val measurements = LinkedHashMap<SixAxisStep, FaceMeasurement>()

    private val _state = MutableStateFlow(SixAxisUiState())
    val state: StateFlow<SixAxisUiState> = _state.asStateFlow()

    fun latest(): SixAxisCalibration? = store.latest()

    @Synchronized
    fun begin(rotation: Int) {
        displayRotation = rotation
        measurements.clear()
        _state.value = SixAxisUiState()
        measure(0)
    }

    @Synchronized
    fun next() {
        val current = _state.value
        // Advancing needs the current face to be Done, and the last step never advances.
        if (!current.stepDone || current.isLastStep) return
        measure(current.stepIndex + 1)
    }

    @Synchronized
    fun retryStep() {
        measure(_state.value.stepIndex)
    }

    @Synchronized
    fun back() {
        val current = _state.value
        if (current.stepIndex == 0) return
        measure(current.stepIndex - 1)
    }

    @Synchronized
    fun finish(): SixAxisOutcome? {
        val current = _state.value
        // Returns null without side effects unless the last face has finished.
        if (!current.isLastStep || !current.stepDone) return null

        val accel = capture.sensor(Sensor.TYPE_ACCELEROMETER)
        val gyro = capture.sensor(Sensor.TYPE_GYROSCOPE)
        // Without an accelerometer the result is Failed and nothing is saved, while a missing
        // gyroscope only leaves its description null.
        val calibration = if (accel != null) {
            buildSixAxisCalibration(
                measurements = measurements.values,
                calibratedAtMs = System.currentTimeMillis(),
                accelerometerSensor = describeSensor(accel),
                gyroscopeSensor = gyro?.let { describeSensor(it) },
                temperature = DeviceTemperature.read(context),
            )
        } else {
            null
        }
        val outcome = if (calibration != null) {
            store.save(calibration)
            SixAxisOutcome.Success(calibration)
        } else {
            SixAxisOutcome.Failed
        }
        Log.i(TAG, "Kalibracja 6-axis: $outcome")
        _state.update { it.copy(outcome = outcome) }
        return outcome
    }

    @Synchronized
    fun cancel() {
        job?.cancel()
        job = null
        measurements.clear()
        _state.value = SixAxisUiState()
    }

    private fun measure(stepIndex: Int) {
        // The previous face's coroutine is cancelled first. A result it is already writing is
        // still rejected by the step-index check below.
        job?.cancel()
        val step = SixAxisStep.entries[stepIndex]
        measurements.remove(step)
        _state.value = SixAxisUiState(stepIndex = stepIndex)
        job = scope.launch {
            val progress = try {
                runFace(step, stepIndex)
            } catch (error: CancellationException) {
                throw error
            } catch (error: RuntimeException) {
                Log.w(TAG, "Pomiar ścianki przerwany", error)
                FaceProgress.Failed(FaceFailure.SENSOR_UNAVAILABLE)
            }
            synchronized(this@SixAxisCalibrator) {
                // For example, if back moves the state from step 2 to 1 while step 2's coroutine
                // is finishing, 1 ≠ 2 and the result is discarded.
                if (_state.value.stepIndex != stepIndex) return@launch
                if (progress is FaceProgress.Done) measurements[step] = progress.measurement
                _state.update { it.copy(progress = progress) }
            }
        }
    }

    private suspend fun runFace(step: SixAxisStep, stepIndex: Int): FaceProgress {
        val gyroPresent = capture.sensor(Sensor.TYPE_GYROSCOPE) != null
        val session = FaceMeasurementSession(
            step = step,
            displayRotation = displayRotation,
            withGyroscope = gyroPresent,
            thresholds = thresholds,
            timing = timing,
        )
        val sensorTypes = listOfNotNull(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE.takeIf { gyroPresent },
        )
        var lastPublished: FaceProgress = FaceProgress.Settling
        val outcome = capture.run(sensorTypes, MEASUREMENT_TIMEOUT_MS) { event ->
            val progress = session.add(event)
            // Only changed, unfinished progress is pushed here, and the final progress is written
            // by measure under the lock.
            if (progress != lastPublished && !session.isFinished) {
                lastPublished = progress
                _state.update { current ->
                    if (current.stepIndex == stepIndex) current.copy(progress = progress) else current
                }
            }
            !session.isFinished
        }
        // A finished session wins over any capture outcome, and a missing sensor or failed
        // registration maps to SENSOR_UNAVAILABLE. Every other capture outcome returns the
        // session's current progress.
        return when {
            session.isFinished -> session.progress
            outcome == ImuCaptureOutcome.SENSOR_MISSING ||
                outcome == ImuCaptureOutcome.REGISTRATION_FAILED -> FaceProgress.Failed(FaceFailure.SENSOR_UNAVAILABLE)
            else -> session.progress
        }
    }

    private companion object {
        /**
         * 30 × 60,000 ms = 1,800,000 ms, which is thirty minutes per face.
         */
        const val MEASUREMENT_TIMEOUT_MS = 30 * 60_000L
        const val TAG = "MnowSixAxisCalibration"
    }
}
