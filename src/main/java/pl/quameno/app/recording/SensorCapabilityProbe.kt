/*
 * Measures how fast the accelerometer and gyroscope actually deliver events on this device. run
 * looks each sensor up through ImuCapture and gives every present one a ProbeTimestampWindow with
 * a warm-up span and a measurement span. It feeds event timestamps into the windows during
 * capture, then turns each sensor into a SensorCapability inside a SensorCapabilityReport.
 * fingerprint joins the manufacturer, model, SDK level, both sensor descriptors and
 * ALGORITHM_VERSION with "|", so a change in any of them yields a different string.
 */
package pl.quameno.app.recording

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.os.Build
import android.util.Log

/**
 * Mierzy rzeczywistą częstotliwość próbkowania akcelerometru i żyroskopu.
 */
class SensorCapabilityProbe(
    private val context: Context,
) {
    private val capture = ImuCapture(context.applicationContext)

    fun fingerprint(): String = listOf(
        Build.MANUFACTURER,
        Build.MODEL,
        Build.VERSION.SDK_INT.toString(),
        sensorFingerprint(Sensor.TYPE_ACCELEROMETER),
        sensorFingerprint(Sensor.TYPE_GYROSCOPE),
        ALGORITHM_VERSION.toString(),
    ).joinToString("|")

    suspend fun run(): SensorCapabilityReport {
        val types = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
        // Every requested type becomes a key here, with a null value when the device lacks that
        // sensor; windows keeps only the non-null ones.
        val sensors = types.associateWith { capture.sensor(it) }
        val windows = sensors
            .filterValues { it != null }
            .keys
            .associateWith { ProbeTimestampWindow(WARMUP_NS, MEASUREMENT_NS) }
        // With neither sensor present, capture is skipped entirely and the outcome is
        // SENSOR_MISSING.
        val outcome = if (windows.isEmpty()) {
            ImuCaptureOutcome.SENSOR_MISSING
        } else {
            // Pomiar trwa, dopóki którekolwiek okno nie jest kompletne.
            capture.run(windows.keys.toList(), TIMEOUT_MS) { event ->
                windows[event.sensorType]?.add(event.timestampNs)
                windows.values.any { !it.isComplete() }
            }
        }
        if (outcome != ImuCaptureOutcome.FINISHED) {
            // The warning lists received event counts per sensor type.
            val samples = windows.entries.joinToString {
                "${it.key}=${it.value.receivedEvents}"
            }
            Log.w(TAG, "Test IMU: $outcome, zdarzenia: $samples")
        }

        fun capability(
            sensors: Map<Int, Sensor?>,
            windows: Map<Int, ProbeTimestampWindow>,
            outcome: ImuCaptureOutcome,
            type: Int,
        ): SensorCapability {
            // getValue cannot throw here, because sensors was built from the same two types passed
            // below.
            val sensor = sensors.getValue(type)
                ?: return SensorCapability(
                    type,
                    name = null,
                    vendor = null,
                    version = null,
                    minDelayUs = null,
                    measurement = null,
                    failure = "sensor missing",
                )
            // A window may yield no measurement; failure then records the lowercased outcome name,
            // for example "finished".
            val measurement = windows[type]?.measurement()
            return SensorCapability(
                type,
                name = sensor.name,
                vendor = sensor.vendor,
                version = sensor.version,
                minDelayUs = sensor.minDelay,
                measurement = measurement,
                failure = if (measurement == null) outcome.name.lowercase() else null,
            )
        }

        return SensorCapabilityReport(
            testedAtMs = System.currentTimeMillis(),
            fingerprint = fingerprint(),
            algorithmVersion = ALGORITHM_VERSION,
            highSamplingRatePermission = Build.VERSION.SDK_INT <
                Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS) ==
                PackageManager.PERMISSION_GRANTED,
            accelerometer = capability(sensors, windows, outcome, Sensor.TYPE_ACCELEROMETER),
            gyroscope = capability(sensors, windows, outcome, Sensor.TYPE_GYROSCOPE),
        )
    }

    private fun sensorFingerprint(type: Int): String {
        // An absent sensor contributes "missing:" plus its type number instead of a descriptor.
        val sensor = capture.sensor(type) ?: return "missing:$type"
        return "${sensor.vendor}/${sensor.name}/${sensor.version}/${sensor.minDelay}"
    }

    companion object {
        private const val ALGORITHM_VERSION = 1
        private const val WARMUP_NS = 1_000_000_000L
        private const val MEASUREMENT_NS = 5_000_000_000L
        private const val TIMEOUT_MS = 8_000L
        /**
         * (1,000,000,000 + 5,000,000,000) / 1,000,000 gives 6000 ms, which leaves 2000 ms of slack
         * before TIMEOUT_MS.
         */
        const val EXPECTED_DURATION_MS = (WARMUP_NS + MEASUREMENT_NS) / 1_000_000L
        private const val TAG = "MnowSensorProbe"
    }
}
