/*
 * Consumes a time-ordered IMU event stream for one calibration step and decides when the device
 * has rested on the expected face long enough. add drops events during an initial settle period
 * and then groups them into fixed-length windows. The first event at or past a window's end
 * triggers evaluation of that window. A wrong face resets the still totals, motion only reports
 * progress, and a quiet window is merged into the totals. Once the fraction reaches 1 the state
 * becomes Done with a FaceMeasurement, and any later event leaves the state unchanged.
 */
package pl.quameno.app.calibration

import android.hardware.Sensor.TYPE_ACCELEROMETER
import android.hardware.Sensor.TYPE_GYROSCOPE
import kotlin.math.roundToLong

import pl.quameno.app.recording.AxisStats
import pl.quameno.app.recording.ImuEvent
import pl.quameno.app.recording.Vector3

/**
 * Sesja pomiaru jednej ścianki.
 *
 * Maszyna stanów nad strumieniem próbek IMU: po czasie ustabilizowania
 * zbiera okna, odrzuca ruch i złą ściankę, a nieruchome okna sumuje, aż
 * osiągnie wymagany czas i liczbę próbek.
 */
class FaceMeasurementSession(
    private val step: SixAxisStep,
    private val displayRotation: Int,
    private val withGyroscope: Boolean,
    private val thresholds: StillnessThresholds = StillnessThresholds(),
    private val timing: FaceMeasurementTiming = FaceMeasurementTiming(),
) {
    /**
     * RATE_ESTIMATE_MIN_NS is one second of still time; before that, fraction uses
     * timing.sampleTarget.
     */
    private companion object {
        /**
         * Po tylu nanosekundach ciszy częstotliwość próbkowania jest już
         * oszacowana.
         */
        private const val RATE_ESTIMATE_MIN_NS = 1_000_000_000L

        private const val NANOSECONDS_PER_SECOND = 1_000_000_000.0
    }

    /**
     * Set from the first event's timestamp; windowStartNs is then derived from it.
     */
    private var startNs: Long? = null
    private var windowStartNs: Long? = null
    /**
     * Window stats are replaced, not cleared, each time a window closes.
     */
    private var windowAccelerometer = AxisStats()
    private var windowGyroscope = AxisStats()

    /** Suma okien czystych. */
    private var stillAccelerometer = AxisStats()
    /**
     * This is filled only when withGyroscope is set, so otherwise its count stays 0.
     */
    private var stillGyroscope = AxisStats()
    /**
     * Grows by windowNs for each accepted window, not by the real time between events.
     */
    private var stillNs = 0L

    /** Czy któreś okno przekroczyło próg cichego szumu; wtedy wymagany jest dłuższy czas. */
    private var noisy = false

    /**
     * Stays Settling until a window with enough samples is evaluated.
     */
    internal var progress: FaceProgress = FaceProgress.Settling
        private set

    val isFinished: Boolean get() = progress is FaceProgress.Done || progress is FaceProgress.Failed

    /** Przyjmuje próbkę i zwraca najnowszy stan. Próbki po zakończeniu są pomijane. */
    fun add(event: ImuEvent): FaceProgress {
        if (isFinished) return progress

        val settleStart = startNs ?: event.timestampNs.also { startNs = it }
        // Events inside the settle period are discarded entirely.
        if (event.timestampNs < settleStart + timing.settleNs) return progress // czas na ustabilizowanie

        // The first window opens exactly at the end of the settle period, not at the first later
        // event.
        val windowOpen = windowStartNs ?: (settleStart + timing.settleNs).also { windowStartNs = it }
        if (event.timestampNs >= windowOpen + timing.windowNs) {
            // With windowNs 200 ms and a window opened at 1000 ms, an event at 1650 gives 650 /
            // 200 = 3, so the new window starts at 1600. Skipped windows are never evaluated.
            closeWindow()
            // Odskocz od zaległości o całą wielokrotność okna, nie o jedno.
            val elapsedWindows = (event.timestampNs - windowOpen) / timing.windowNs
            windowStartNs = windowOpen + elapsedWindows * timing.windowNs
            // If this window completed the measurement, the triggering event is not added.
            if (isFinished) return progress
        }

        // Other sensor types are ignored, and gyroscope events are dropped when withGyroscope is
        // off.
        when (event.sensorType) {
            TYPE_ACCELEROMETER -> windowAccelerometer.add(event.x, event.y, event.z)
            TYPE_GYROSCOPE -> if (withGyroscope) windowGyroscope.add(event.x, event.y, event.z)
        }
        return progress
    }

    /**
     * finally gives the next window fresh stats even if evaluation throws, for example from
     * measurement().
     */
    private fun closeWindow() {
        try {
            evaluateWindow()
        } finally {
            windowAccelerometer = AxisStats()
            windowGyroscope = AxisStats()
        }
    }

    /**
     * A window with too few samples leaves progress and the still totals untouched.
     */
    private fun evaluateWindow() {
        // Okno z za małą liczbą próbek niczego nie rozstrzyga.
        if (!hasEnoughSamples()) return

        // Ścianka odczytana z grawitacji w układzie ekranu.
        val screenFace = SixFaceCalibration.faceOf(windowAccelerometer.mean().toScreen(displayRotation))
        // A mismatch discards the still totals and the noisy flag, so measuring restarts from zero
        // on the right face.
        if (screenFace != step.screenFace) {
            resetStill()
            progress = FaceProgress.WrongFace(screenFace)
            return
        }

        // Motion keeps the totals gathered so far; progress just reports the current fraction.
        if (isMoving()) {
            progress = FaceProgress.Moving(fraction())
            return
        }

        // One noisy window switches the target to noisyStillNs until resetStill.
        if (windowAccelerometer.standardDeviation().max() > thresholds.quietAccelerometerStdMax) {
            noisy = true
        }

        stillAccelerometer.addAll(windowAccelerometer)
        stillGyroscope.addAll(windowGyroscope)
        stillNs += timing.windowNs

        val fraction = fraction()
        progress = if (fraction >= 1.0) FaceProgress.Done(measurement()) else FaceProgress.Measuring(fraction)
    }

    /** Postęp pomiaru: mniejszy z ułamków czasu i liczby próbek, najwyżej 1. */
    private fun fraction(): Double {
        // With quietStillNs at 3 s, 1.5 s of still time gives a time fraction of 0.5.
        if (stillNs == 0L) return 0.0
        val timeTarget = if (noisy) timing.noisyStillNs else timing.quietStillNs
        val time = stillNs.toDouble() / timeTarget

        // Cel próbek maleje, gdy sensor daje ich mniej.
        val target = sampleTarget() ?: timing.sampleTarget
        // 150 samples against a target of 300 give 0.5; the result is the smaller fraction, capped
        // at 1.
        val count = stillAccelerometer.count.toDouble() / target
        return minOf(1.0, minOf(time, count))
    }

    private fun sampleTarget(): Int? {
        if (stillNs < RATE_ESTIMATE_MIN_NS) return null
        // Częstotliwość akcelerometra zmierzona na nieruchomym odcinku.
        val rateHz = stillAccelerometer.count * NANOSECONDS_PER_SECOND / stillNs
        // 400 samples in 2 s give 200 Hz, and a 1.5 s rateWindowNs gives 300. The clamp to
        // minimumSamples runs last, so it wins if it exceeds sampleTarget.
        return (timing.rateWindowNs * rateHz / NANOSECONDS_PER_SECOND).roundToLong()
            .coerceAtMost(timing.sampleTarget.toLong())
            .coerceAtLeast(timing.minimumSamples.toLong())
            .toInt()
    }

    /**
     * The gyroscope count is checked only when withGyroscope is set.
     */
    private fun hasEnoughSamples(): Boolean =
        windowAccelerometer.count >= timing.minSamplesPerWindow &&
            (!withGyroscope || windowGyroscope.count >= timing.minSamplesPerWindow)

    private fun measurement(): FaceMeasurement {
        val mean = stillAccelerometer.mean()
        // The face is taken from the sensor-frame mean, while the step was checked against the
        // screen-frame face.
        val sensorFace =
            SixFaceCalibration.faceOf(mean)
                ?: error("Ścianka potwierdzona w układzie ekranu musi istnieć w układzie sensora")
        // gyroscopeSampleCount is 0 without a gyroscope, because stillGyroscope is never filled.
        return FaceMeasurement(
            sensorFace = sensorFace,
            accelerometerMean = mean,
            accelerometerStd = stillAccelerometer.standardDeviation(),
            accelerometerSampleCount = stillAccelerometer.count,
            gyroscopeMean = if (withGyroscope) stillGyroscope.mean() else null,
            gyroscopeStd = if (withGyroscope) stillGyroscope.standardDeviation() else null,
            gyroscopeSampleCount = stillGyroscope.count,
            durationNs = stillNs,
        )
    }

    private fun resetStill() {
        stillAccelerometer = AxisStats()
        stillGyroscope = AxisStats()
        stillNs = 0L
        noisy = false
    }

    /**
     * Drift against the still mean is tested only once totals exist, so the first still window is
     * judged by its own spread alone.
     */
    private fun isMoving(): Boolean {
        if (windowAccelerometer.standardDeviation().max() > thresholds.accelerometerStdMax) return true
        if (stillAccelerometer.count > 0 &&
            distance(windowAccelerometer.mean(), stillAccelerometer.mean()) > thresholds.accelerometerDriftMax
        ) {
            return true
        }
        if (!withGyroscope) return false
        if (windowGyroscope.standardDeviation().max() > thresholds.gyroscopeStdMax) return true
        return stillGyroscope.count > 0 &&
            distance(windowGyroscope.mean(), stillGyroscope.mean()) > thresholds.gyroscopeDriftMax
    }

    /**
     * Euclidean distance between the two means.
     */
    private fun distance(a: Vector3, b: Vector3): Double = Vector3(a.x - b.x, a.y - b.y, a.z - b.z).norm()
}
