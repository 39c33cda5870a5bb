/*
 * Collects IMU events for a fixed time, skips a settling period, then splits accelerometer and
 * optional gyroscope samples into fixed-length windows and marks each one as still or moving.
 * `add` drives the work: an event past the end of the current window closes it through
 * `closeWindow`, which updates `progress` and the running statistics. Once the measured time
 * reaches the target, `result` builds the calibration and `finish` freezes `progress`. The result
 * uses still windows when they add up to at least one second, and otherwise every window that had
 * enough samples. Events that arrive after `Done` or `Failed` are ignored.
 */
package pl.quameno.app.calibration

import android.hardware.Sensor
import kotlin.math.abs
import pl.quameno.app.recording.AxisStats
import pl.quameno.app.recording.ImuEvent
import pl.quameno.app.recording.Vector3

/**
 * Fixed-time idle session for daily calibration.
 */
class DailyCalibrationSession(
    private val withGyroscope: Boolean,
    private val accelerometerSensor: String,
    private val gyroscopeSensor: String?,
    private val thresholds: StillnessThresholds = StillnessThresholds(),
    private val timing: CalibrationTiming = CalibrationTiming(),
    private val correction: SixAxisCalibration? = null,
    private val temperature: DeviceTemperature = DeviceTemperature.UNKNOWN,
) {
    /**
     * Set from the first event's timestamp; `windowStartNs` is set lazily to the moment settling
     * ends.
     */
    private var startNs: Long? = null
    private var windowStartNs: Long? = null
    /**
     * Grows for every closed window, including windows too sparse to count, while `stillNs` grows
     * only for still ones.
     */
    private var measuredNs = 0L
    private var stillNs = 0L

    private var windowAccelerometer = AxisStats()
    private var windowGyroscope = AxisStats()
    private var stillAccelerometer = AxisStats()
    private var stillGyroscope = AxisStats()

    private var allAccelerometer = AxisStats()
    private var allGyroscope = AxisStats()

    private var movingWindows = 0
    private var windowsWithData = 0
    /**
     * Sum of the largest per-axis accelerometer standard deviation over windows with enough
     * samples; dividing it by `windowsWithData` gives the vibration check.
     */
    private var windowStdSum = 0.0

    var progress: CalibrationProgress = CalibrationProgress.Settling
        private set

    val isFinished: Boolean
        get() = progress is CalibrationProgress.Done || progress is CalibrationProgress.Failed

    fun add(event: ImuEvent, nowMs: () -> Long = { System.currentTimeMillis() }): CalibrationProgress {
        if (isFinished) return progress

        val sessionStartNs = startNs ?: event.timestampNs.also { startNs = it }
        val measureStartNs = sessionStartNs + timing.settleNs
        if (event.timestampNs < measureStartNs) return progress

        val currentWindowStartNs = windowStartNs ?: measureStartNs.also { windowStartNs = it }
        // The window is closed before the current event is added, so that event starts the next
        // window. Example: with a 500 ms window starting at 0, an event at 1.3 s gives
        // `completedWindows` = 2. `measuredNs` grows by 1 s and the window start moves to 1.0 s,
        // but the buffered samples are judged as a single window, and `stillNs` grows by only one
        // window.
        if (event.timestampNs >= currentWindowStartNs + timing.windowNs) {
            val completedWindows = (event.timestampNs - currentWindowStartNs) / timing.windowNs
            closeWindow(completedWindows)
            windowStartNs = currentWindowStartNs + completedWindows * timing.windowNs
            // Finishing is checked only when a window closes, so an event must arrive after the
            // measuring time has passed; that event is not recorded.
            if (measuredNs >= timing.measureNs) {
                return finish(result(nowMs()))
            }
        }

        // Other sensor types are ignored, and so are gyroscope events when `withGyroscope` is
        // false; `correction`, when present, is applied before the stats are updated.
        when (event.sensorType) {
            Sensor.TYPE_ACCELEROMETER -> {
                val values = correction?.correctAccelerometer(event.x, event.y, event.z)
                    ?: floatArrayOf(event.x, event.y, event.z)
                windowAccelerometer.add(values[0], values[1], values[2])
            }
            Sensor.TYPE_GYROSCOPE -> {
                if (withGyroscope) {
                    val values = correction?.correctGyroscope(event.x, event.y, event.z)
                        ?: floatArrayOf(event.x, event.y, event.z)
                    windowGyroscope.add(values[0], values[1], values[2])
                }
            }
        }
        return progress
    }

    private fun closeWindow(completedWindows: Long) {
        measuredNs += completedWindows * timing.windowNs
        var moving = false
        // A sparse window still advances `measuredNs` and `progress` but feeds no statistics and
        // counts as neither moving nor still.
        if (hasEnoughSamples()) {
            moving = isMoving()
            windowStdSum += windowAccelerometer.standardDeviation().max()
            windowsWithData++
            allAccelerometer.addAll(windowAccelerometer)
            allGyroscope.addAll(windowGyroscope)
            if (moving) {
                movingWindows++
            } else {
                stillAccelerometer.addAll(windowAccelerometer)
                stillGyroscope.addAll(windowGyroscope)
                stillNs += timing.windowNs
            }
        }
        // The fraction is capped at 1.0 because the closed windows can pass `measureNs`; a sparse
        // window always reports not moving.
        progress = CalibrationProgress.Measuring(
            (measuredNs.toDouble() / timing.measureNs).coerceAtMost(1.0),
            moving,
        )
        windowAccelerometer = AxisStats()
        windowGyroscope = AxisStats()
    }

    /**
     * Gyroscope samples are required only when the gyroscope is in use.
     */
    private fun hasEnoughSamples() =
        windowAccelerometer.count >= timing.minSamplesPerWindow &&
            (!withGyroscope || windowGyroscope.count >= timing.minSamplesPerWindow)

    /**
     * A window counts as moving when any axis spread passes the idle limit, or when its mean has
     * drifted from the mean of the still windows so far. The first window cannot fail the drift
     * check because no still reference exists yet.
     */
    private fun isMoving(): Boolean {
        if (windowAccelerometer.standardDeviation().max() > thresholds.idleAccelerometerStdMax) return true
        if (
            stillAccelerometer.count > 0 &&
            distance(windowAccelerometer.mean(), stillAccelerometer.mean()) > thresholds.accelerometerDriftMax
        ) {
            return true
        }
        if (withGyroscope) {
            if (windowGyroscope.standardDeviation().max() > thresholds.idleGyroscopeStdMax) return true
            if (
                stillGyroscope.count > 0 &&
                distance(windowGyroscope.mean(), stillGyroscope.mean()) > thresholds.gyroscopeDriftMax
            ) {
                return true
            }
        }
        return false
    }

    private fun result(calibratedAtMs: Long): CalibrationProgress {
        // Example: with 500 ms windows, two still windows reach the one-second minimum needed to
        // use only the still data.
        val hasStableSection = stillNs >= MIN_STILL_FOR_RESULT_NS
        val accelerometer = if (hasStableSection) stillAccelerometer else allAccelerometer
        val gyroscope = if (hasStableSection) stillGyroscope else allGyroscope

        if (accelerometer.count < MIN_RESULT_SAMPLES) {
            return CalibrationProgress.Failed(CalibrationFailure.INSUFFICIENT_DATA)
        }
        val mean = accelerometer.mean()
        // The scale brings the measured gravity magnitude back to standard gravity; a magnitude of
        // 9.7 gives a scale of about 1.011.
        val magnitude = mean.norm()
        // 9.80665 m/s² is standard gravity.
        if (abs(magnitude - STANDARD_GRAVITY) > thresholds.gravityTolerance) {
            return CalibrationProgress.Failed(CalibrationFailure.IMPLAUSIBLE_GRAVITY)
        }

        // `unreliable` is set whenever any window moved, even if the result is built from still
        // windows only. The gyroscope fields are null when the gyroscope is off or has no samples.
        return CalibrationProgress.Done(
            ImuCalibration(
                mode = CalibrationMode.DAILY_IDLE,
                calibratedAtMs = calibratedAtMs,
                durationNs = measuredNs,
                accelerometerSampleCount = accelerometer.count,
                gyroscopeSampleCount = gyroscope.count,
                accelerometerMean = mean,
                accelerometerStd = accelerometer.standardDeviation(),
                accelerometerScale = STANDARD_GRAVITY / magnitude,
                gyroscopeBias = if (withGyroscope && gyroscope.count > 0) gyroscope.mean() else null,
                gyroscopeStd =
                    if (withGyroscope && gyroscope.count > 0) gyroscope.standardDeviation() else null,
                movingWindows = movingWindows,
                unreliable = movingWindows > 0,
                vibrationDetected =
                    windowsWithData > 0 &&
                        windowStdSum / windowsWithData > thresholds.vibrationAccelerometerStd,
                sixAxisCalibratedAtMs = correction?.calibratedAtMs,
                temperature = temperature,
                comparison = null,
                accelerometerSensor = accelerometerSensor,
                gyroscopeSensor = gyroscopeSensor,
            ),
        )
    }

    private fun finish(progress: CalibrationProgress): CalibrationProgress {
        this.progress = progress
        return progress
    }

    /**
     * Euclidean distance between the two mean vectors.
     */
    private fun distance(a: Vector3, b: Vector3): Double =
        Vector3(a.x - b.x, a.y - b.y, a.z - b.z).norm()

    private companion object {
        const val MIN_STILL_FOR_RESULT_NS = 1_000_000_000L
        const val MIN_RESULT_SAMPLES = 10L
    }
}
