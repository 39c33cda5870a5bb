/*
 * Averages one resting face's accelerometer and optional gyroscope readings, rotates sensor
 * vectors into the screen frame, and builds a six-axis calibration from a set of such face
 * measurements. The builder groups measurements by sensor face and needs one for each Face entry.
 * It passes the accelerometer means to SixFaceCalibration.compute and drops any result that
 * SixAxisCalibration.isPlausible rejects. A gyroscope bias is kept only when every measurement
 * carries gyroscope data, and otherwise all gyroscope fields are cleared. Noise figures are plain
 * averages of the per-face standard deviations.
 */
package pl.quameno.app.calibration

import android.view.Surface
import pl.quameno.app.recording.Vector3

/**
 * Wynik pomiaru jednej ścianki — obserwacje uśrednione w całym nieruchomym
 * odcinku.
 */
data class FaceMeasurement(
    val sensorFace: Face,
    /** Uśrednione przyspieszenie. */
    val accelerometerMean: Vector3,
    /** σ per oś dla pojedynczej próbki. */
    val accelerometerStd: Vector3,
    val accelerometerSampleCount: Long,
    /** Null, gdy pomiar idzie bez żyroskopu. */
    val gyroscopeMean: Vector3?,
    val gyroscopeStd: Vector3?,
    val gyroscopeSampleCount: Long,
    val durationNs: Long,
)

/**
 * Obraca wektor z układu sensora do układu ekranu dla danej rotacji
 * wyświetlacza.
 */
fun Vector3.toScreen(rotation: Int): Vector3 =
    when (rotation and 3) {
        /**
         * Masking with 3 keeps only the low two bits, so larger values wrap onto 0..3, and 0 falls
         * to else and returns the vector unchanged. At 90 degrees, (1, 2, 9.8) becomes (-2, 1,
         * 9.8); z is never changed.
         */
        Surface.ROTATION_90 -> Vector3(-y, x, z)
        Surface.ROTATION_180 -> Vector3(-x, -y, z)
        Surface.ROTATION_270 -> Vector3(y, -x, z)
        else -> this
    }

/**
 * Buduje kalibrację 6-osiową ze zbioru pomiarów — albo w całości, albo wcale.
 */
fun buildSixAxisCalibration(
    measurements: Collection<FaceMeasurement>,
    calibratedAtMs: Long,
    accelerometerSensor: String,
    gyroscopeSensor: String?,
    temperature: DeviceTemperature,
): SixAxisCalibration? {
    // Pomiary według ścianki sensora; brak którejkolwiek przerywa budowę.
    val byFace = measurements.associateBy { it.sensorFace }
    // associateBy keeps the last measurement for each face, so duplicates collapse. If two
    // measurements share a face, one key is lost and the build returns null.
    if (byFace.size != Face.entries.size) return null

    // A null from compute aborts the whole build, as does an implausible result below.
    val accelerometer =
        SixFaceCalibration.compute(
            byFace.mapValues { it.value.accelerometerMean },
        ) ?: return null
    if (!SixAxisCalibration.isPlausible(accelerometer)) return null

    // The gyroscope is used only if every measurement passes this filter; comparing against
    // measurements.size means a duplicate face must also carry gyroscope data.
    val gyroscopeMeasurements = measurements.filter { it.gyroscopeMean != null && it.gyroscopeSampleCount > 0 }
    val gyroscopeBias =
        if (gyroscopeSensor != null && gyroscopeMeasurements.size == measurements.size) {
            // Uśrednienie ważone liczbą próbek.
            weightedMean(gyroscopeMeasurements.map { it.gyroscopeMean!! to it.gyroscopeSampleCount })
        } else {
            // A null bias also zeroes the gyroscope sample count and clears the gyroscope noise
            // and sensor name below.
            null
        }

    // faceMeans comes from byFace, while the sample counts and noise average over all
    // measurements, including duplicates.
    return SixAxisCalibration(
        calibratedAtMs = calibratedAtMs,
        accelerometer = accelerometer,
        gyroscopeBias = gyroscopeBias,
        faceMeans = byFace.mapValues { it.value.accelerometerMean },
        accelerometerSampleCount = measurements.sumOf { it.accelerometerSampleCount },
        gyroscopeSampleCount = if (gyroscopeBias != null) measurements.sumOf { it.gyroscopeSampleCount } else 0L,
        accelerometerNoise = average(measurements.map { it.accelerometerStd }),
        gyroscopeNoise = if (gyroscopeBias != null) average(gyroscopeMeasurements.map { it.gyroscopeStd!! }) else null,
        accelerometerSensor = accelerometerSensor,
        gyroscopeSensor = if (gyroscopeBias != null) gyroscopeSensor else null,
        temperature = temperature,
    )
}

/**
 * Each weight is positive after the filter, so the divisor is nonzero. Example: 0.01 over 100
 * samples and 0.04 over 200 samples gives (1 + 8) / 300 = 0.03.
 */
private fun weightedMean(values: List<Pair<Vector3, Long>>): Vector3 {
    val weight = values.sumOf { it.second }.toDouble()
    return Vector3(
        x = values.sumOf { it.first.x * it.second } / weight,
        y = values.sumOf { it.first.y * it.second } / weight,
        z = values.sumOf { it.first.z * it.second } / weight,
    )
}

/**
 * Every face counts equally whatever its sample count. Here the list always has at least
 * Face.entries.size items.
 */
private fun average(values: List<Vector3>): Vector3 =
    Vector3(values.sumOf { it.x } / values.size, values.sumOf { it.y } / values.size, values.sumOf { it.z } / values.size)
