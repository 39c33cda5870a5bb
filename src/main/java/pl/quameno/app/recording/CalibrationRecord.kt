/*
 * Flattens the two calibration results, a six-axis one and a daily one, into one record shape so
 * both can be stored or compared through the same fields. Each factory fills the fields its source
 * provides and puts a zero vector, null or false in the rest, so kind tells which fields carry
 * real data. flags() packs the five booleans into one integer using the companion's bit constants.
 */
package pl.quameno.app.recording

import pl.quameno.app.calibration.ImuCalibration
import pl.quameno.app.calibration.SixAxisCalibration

data class CalibrationRecord(
    val kind: Int,
    val calibratedAtMs: Long,
    val algorithmVersion: Int,
    val unreliable: Boolean,
    val appliedToSensorStream: Boolean,
    val vibrationDetected: Boolean,
    val charging: Boolean,
    val hasGyroscope: Boolean,
    val accelerometerSampleCount: Long,
    val gyroscopeSampleCount: Long,
    val accelerometerBias: Vector3,
    val accelerometerScale: Vector3,
    val accelerometerMean: Vector3,
    val gyroscopeBias: Vector3,
    val accelerometerNoise: Vector3,
    val gyroscopeNoise: Vector3,
    val tiltFromBaselineDegrees: Double?,
    val tiltFromPreviousDegrees: Double?,
    val batteryTemperatureDeciCelsius: Int?,
    val sensorFingerprint: String
) {
    /**
     * Each true boolean adds its own bit. For example, unreliable plus charging gives 1 or 8 = 9,
     * and all five true gives 31.
     */
    fun flags(): Int =
        (if (unreliable) FLAG_UNRELIABLE else 0) or
            (if (appliedToSensorStream) FLAG_APPLIED_TO_SENSOR_STREAM else 0) or
            (if (vibrationDetected) FLAG_VIBRATION_DETECTED else 0) or
            (if (charging) FLAG_CHARGING else 0) or
            (if (hasGyroscope) FLAG_HAS_GYROSCOPE else 0)

    companion object {
        // These are the values stored in kind: sixAxis always writes 1 and daily always writes 2.
        const val KIND_SIX_AXIS = 1
        const val KIND_DAILY = 2
        // Each flag takes a distinct bit (1, 2, 4, 8 and 16), so flags() can combine them without
        // overlap.
        const val FLAG_UNRELIABLE = 1 shl 0
        const val FLAG_APPLIED_TO_SENSOR_STREAM = 1 shl 1
        const val FLAG_VIBRATION_DETECTED = 1 shl 2
        const val FLAG_CHARGING = 1 shl 3
        const val FLAG_HAS_GYROSCOPE = 1 shl 4

        // Filler for vectors a calibration source lacks, including gyroscope bias and noise when
        // no gyroscope bias is present. In that case hasGyroscope is the only way to tell a real
        // zero from a missing value.
        private val ZERO = Vector3(0.0, 0.0, 0.0)

        // A six-axis result is never marked unreliable or vibrating here. It carries no
        // accelerometer mean or tilt comparison, and keeps its per-axis bias and scale as given.
        fun sixAxis(
            calibration: SixAxisCalibration,
            appliedToSensorStream: Boolean
        ) = CalibrationRecord(
            kind = KIND_SIX_AXIS,
            calibratedAtMs = calibration.calibratedAtMs,
            algorithmVersion = calibration.algorithmVersion,
            unreliable = false,
            appliedToSensorStream = appliedToSensorStream,
            vibrationDetected = false,
            charging = calibration.temperature.charging,
            hasGyroscope = calibration.gyroscopeBias != null,
            accelerometerSampleCount = calibration.accelerometerSampleCount,
            gyroscopeSampleCount = calibration.gyroscopeSampleCount,
            accelerometerBias = calibration.accelerometerBias,
            accelerometerScale = calibration.accelerometerScale,
            accelerometerMean = ZERO,
            gyroscopeBias = calibration.gyroscopeBias ?: ZERO,
            accelerometerNoise = calibration.accelerometerNoise,
            gyroscopeNoise = calibration.gyroscopeNoise ?: ZERO,
            tiltFromBaselineDegrees = null,
            tiltFromPreviousDegrees = null,
            batteryTemperatureDeciCelsius = calibration.temperature.batteryDeciCelsius,
            sensorFingerprint = fingerprint(
                accelerometer = calibration.accelerometerSensor,
                gyroscope = calibration.gyroscopeSensor
            )
        )

        // The daily calibration has a single scalar accelerometer scale, which is copied onto all
        // three axes. Its accelerometer bias is zero, its standard deviations are stored as the
        // noise fields, and it is never flagged as applied to the sensor stream. Both tilt angles
        // stay null when there is no comparison.
        fun daily(calibration: ImuCalibration) = CalibrationRecord(
            kind = KIND_DAILY,
            calibratedAtMs = calibration.calibratedAtMs,
            algorithmVersion = calibration.algorithmVersion,
            unreliable = calibration.unreliable,
            appliedToSensorStream = false,
            vibrationDetected = calibration.vibrationDetected,
            charging = calibration.temperature.charging,
            hasGyroscope = calibration.gyroscopeBias != null,
            accelerometerSampleCount = calibration.accelerometerSampleCount,
            gyroscopeSampleCount = calibration.gyroscopeSampleCount,
            accelerometerBias = ZERO,
            accelerometerScale = Vector3(
                calibration.accelerometerScale,
                calibration.accelerometerScale,
                calibration.accelerometerScale
            ),
            accelerometerMean = calibration.accelerometerMean,
            gyroscopeBias = calibration.gyroscopeBias ?: ZERO,
            accelerometerNoise = calibration.accelerometerStd,
            gyroscopeNoise = calibration.gyroscopeStd ?: ZERO,
            tiltFromBaselineDegrees = calibration.comparison?.tiltFromBaselineDegrees,
            tiltFromPreviousDegrees = calibration.comparison?.tiltFromPreviousDegrees,
            batteryTemperatureDeciCelsius = calibration.temperature.batteryDeciCelsius,
            sensorFingerprint = fingerprint(
                accelerometer = calibration.accelerometerSensor,
                gyroscope = calibration.gyroscopeSensor
            )
        )

        // Joins the present sensor names with '|'.
        private fun fingerprint(
            accelerometer: String?,
            gyroscope: String?
        ) = listOfNotNull(accelerometer, gyroscope).joinToString("|")
    }
}
