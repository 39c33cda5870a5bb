package pl.quameno.app.calibration

import android.hardware.Sensor
import android.view.Surface
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.quameno.app.recording.ImuEvent
import pl.quameno.app.recording.Vector3

/** Rules of the six-face fit, the stillness sessions and the daily comparison. */
class CalibrationMathTest {
    @Test fun faceIsDoneAfterQuietOrNoisyStillTimeAndARateBasedSampleTarget() {
        fun measured(hz: Int, noise: Double): FaceMeasurement {
            val session = FaceMeasurementSession(SixAxisStep.FACE_UP, Surface.ROTATION_0, withGyroscope = true)
            feed(hz, 20.0, session::add) { i -> doubleArrayOf(0.0, 0.0, G + if (i % 2 == 0) noise else -noise) }
            return (session.progress as FaceProgress.Done).measurement
        }
        // 400 Hz: 3 s of quiet stillness already hold the 1000-sample target.
        assertEquals(3_000_000_000L, measured(400, 0.01).durationNs)
        // Noise above 0.05 (below the 0.15 movement limit) asks for 5 s.
        assertEquals(5_000_000_000L, measured(400, 0.1).durationNs)
        // At 100 Hz the target follows the rate: 5 s × 100 Hz = 500 samples.
        val slow = measured(100, 0.01)
        assertEquals(5_000_000_000L, slow.durationNs)
        assertEquals(500L, slow.accelerometerSampleCount)
        // 50 Hz would give 250; the floor of 300 samples takes 6 s.
        assertEquals(6_000_000_000L, measured(50, 0.01).durationNs)
    }

    @Test fun movementPausesAFaceAndTheWrongFaceStartsItAgain() {
        // At ROTATION_90 the screen's +x (left side down) is the sensor's -y.
        val session = FaceMeasurementSession(SixAxisStep.LEFT_SIDE_DOWN, Surface.ROTATION_90, withGyroscope = true)
        val afterWindow = mutableListOf<FaceProgress>()
        // 100 Hz: 0.5 s settling (samples 0–49), then the 50th sample of each window closes the one before.
        feed(100, 20.0, { session.add(it).also { p -> if (it.sensorType == ACC && it.timestampNs % 500_000_000L == 0L) afterWindow += p } }) { i ->
            when (i / 50) {
                3 -> doubleArrayOf(if (i % 2 == 0) 0.5 else -0.5, -G, 0.0) // shaking
                4 -> doubleArrayOf(0.0, -G, 0.3) // shifted away from the accumulated mean
                5 -> doubleArrayOf(G, 0.0, 0.0) // the screen's bottom side down
                else -> doubleArrayOf(0.0, -G, 0.0)
            }
        }
        assertEquals(
            listOf(
                FaceProgress.Measuring(0.05),
                FaceProgress.Measuring(0.2),
                FaceProgress.Moving(0.2),
                FaceProgress.Moving(0.2),
                FaceProgress.WrongFace(Face.Y_POSITIVE),
                FaceProgress.Measuring(0.05),
            ),
            afterWindow.drop(2).take(6),
        )
        val done = (session.progress as FaceProgress.Done).measurement
        assertEquals(Face.Y_NEGATIVE, done.sensorFace)
        assertEquals(Vector3(0.0, -G.toFloat().toDouble(), 0.0), done.accelerometerMean)
        // A pose more than 15° off an axis names no face.
        val tilt = Math.toRadians(20.0)
        assertNull(SixFaceCalibration.faceOf(Vector3(G * cos(tilt), 0.0, G * sin(tilt))))
        assertEquals(Face.X_POSITIVE, SixFaceCalibration.faceOf(Vector3(G * cos(tilt / 2), 0.0, G * sin(tilt / 2))))
    }

    @Test fun sixAxisFitNeedsAllSixPlausibleFacesAndKeepsGyroscopeOnlyWhenComplete() {
        fun fit(measurements: List<FaceMeasurement>) =
            buildSixAxisCalibration(measurements, 1L, "acc", "gyr", DeviceTemperature.UNKNOWN)
        val faces = Face.entries.map { face(it) }
        val good = fit(faces)!!
        assertEquals(1.02, good.accelerometer.x.scale, 1e-9)
        assertEquals(-0.2, good.accelerometer.y.bias, 1e-9)
        assertEquals(1.0, good.accelerometer.z.scale, 1e-9)
        // Gyroscope bias is weighted by sample count: 5 × 100 at 0.01 and 500 at 0.04 give 0.025.
        val weighted = fit(faces.dropLast(1) + face(Face.Z_NEGATIVE).copy(gyroscopeMean = Vector3(0.04, 0.0, 0.0), gyroscopeSampleCount = 500))
        assertEquals(0.025, weighted!!.gyroscopeBias!!.x, 1e-12)
        // One face without gyroscope samples drops every gyroscope field, not the calibration.
        val noGyro = fit(faces.dropLast(1) + face(Face.Z_NEGATIVE).copy(gyroscopeMean = null, gyroscopeSampleCount = 0))!!
        assertNull(noGyro.gyroscopeBias)
        assertNull(noGyro.gyroscopeSensor)
        assertEquals(0L, noGyro.gyroscopeSampleCount)
        // A missing face, a scale outside 0.90–1.10, a bias above 1.0 or a reversed axis: no calibration.
        assertNull(fit(faces.drop(1)))
        assertNull(fit(faces.filter { it.sensorFace.axis != 0 } + face(Face.X_POSITIVE, scale = 1.2) + face(Face.X_NEGATIVE, scale = 1.2)))
        assertNull(fit(faces.filter { it.sensorFace.axis != 2 } + face(Face.Z_POSITIVE, bias = 1.5) + face(Face.Z_NEGATIVE, bias = 1.5)))
        assertNull(fit(faces.filter { it.sensorFace.axis != 1 } + face(Face.Y_POSITIVE).copy(sensorFace = Face.Y_NEGATIVE) + face(Face.Y_NEGATIVE).copy(sensorFace = Face.Y_POSITIVE)))
    }

    @Test fun dailySessionMeasuresFiveSecondsComparesAndReportsMovementAndFailures() {
        fun run(hz: Int = 100, acc: (Int) -> DoubleArray): CalibrationProgress {
            val session = DailyCalibrationSession(withGyroscope = true, accelerometerSensor = "acc", gyroscopeSensor = "gyr")
            feed(hz, 10.0, { session.add(it) { 42L } }, acc)
            return session.progress
        }
        // 1.5 s settling, then ten 0.5 s windows of 50 samples.
        val still = (run { doubleArrayOf(0.0, 0.0, 9.9) } as CalibrationProgress.Done).calibration
        assertEquals(5_000_000_000L, still.durationNs)
        assertEquals(500L, still.accelerometerSampleCount)
        assertEquals(G / 9.9.toFloat(), still.accelerometerScale, 1e-12)
        assertEquals(Vector3(0.01.toFloat().toDouble(), 0.0, 0.0), still.gyroscopeBias)
        assertFalse(still.unreliable || still.vibrationDetected)
        // Comparison: 2° from the baseline; 9.9 is 0.95 % above 9.80665; the gyroscope drifts by |bias|.
        val tilt = Math.toRadians(2.0)
        val tilted = still.copy(accelerometerMean = Vector3(0.0, 9.9 * sin(tilt), 9.9 * cos(tilt)), gyroscopeBias = Vector3(0.003, 0.0, 0.004), sixAxisCalibratedAtMs = 1L)
        val comparison = compareDaily(tilted, baseline = still, previous = null)
        assertEquals(2.0, comparison.tiltFromBaselineDegrees!!, 1e-9)
        assertEquals((9.9 / G - 1) * 100, comparison.sixAxisGravityErrorPercent!!, 1e-9)
        assertEquals(0.005, comparison.sixAxisGyroscopeDrift!!, 1e-12)
        // Without a six-axis calibration no six-axis errors; parallel means give 0°, not NaN.
        assertEquals(DailyComparison(null, 0.0, null, null), compareDaily(still, baseline = null, previous = still))
        // One window (2.5–3.0 s) moved 0.5 off the earlier still mean: left out, result marked unreliable.
        val moved = (run { i -> doubleArrayOf(if (i in 250..299) 0.5 else 0.0, 0.0, 9.9) } as CalibrationProgress.Done).calibration
        assertEquals(1, moved.movingWindows)
        assertTrue(moved.unreliable)
        assertEquals(450L, moved.accelerometerSampleCount)
        assertEquals(0.0, moved.accelerometerMean.x, 0.0)
        // Engine vibration (σ 0.1) is flagged but is not movement.
        val shaking = (run { i -> doubleArrayOf(0.0, 0.0, if (i % 2 == 0) 10.0 else 9.8) } as CalibrationProgress.Done).calibration
        assertTrue(shaking.vibrationDetected)
        assertFalse(shaking.unreliable)
        // Two samples a window are too few; 8.5 m/s² is no gravity.
        assertEquals(CalibrationProgress.Failed(CalibrationFailure.INSUFFICIENT_DATA), run(hz = 4) { doubleArrayOf(0.0, 0.0, 9.9) })
        assertEquals(CalibrationProgress.Failed(CalibrationFailure.IMPLAUSIBLE_GRAVITY), run { doubleArrayOf(0.0, 0.0, 8.5) })
    }

    private companion object {
        const val G = 9.80665
        const val ACC = Sensor.TYPE_ACCELEROMETER
        val BIAS = doubleArrayOf(0.1, -0.2, 0.05)
        val SCALE = doubleArrayOf(1.02, 0.98, 1.0)

        /** A still face as the session reports it, for a sensor reading true / scale + bias. */
        fun face(face: Face, scale: Double = SCALE[face.axis], bias: Double = BIAS[face.axis]): FaceMeasurement {
            val mean = DoubleArray(3) { if (it == face.axis) G * face.sign / scale + bias else BIAS[it] }
            val still = Vector3(0.01, 0.01, 0.01)
            return FaceMeasurement(face, Vector3(mean[0], mean[1], mean[2]), still, 500, Vector3(0.01, 0.0, 0.0), still, 100, 3_000_000_000)
        }

        /** Sends accelerometer [acc] (sample index → value) and a resting gyroscope at [hz] from t = 0. */
        fun feed(hz: Int, seconds: Double, add: (ImuEvent) -> Any, acc: (Int) -> DoubleArray) {
            val stepNs = 1_000_000_000L / hz
            for (i in 0 until (seconds * hz).toInt()) {
                val a = acc(i)
                add(ImuEvent(ACC, i * stepNs, a[0].toFloat(), a[1].toFloat(), a[2].toFloat()))
                add(ImuEvent(Sensor.TYPE_GYROSCOPE, i * stepNs + 1, 0.01f, 0f, 0f))
            }
        }
    }
}
