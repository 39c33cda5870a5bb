/*
 * Holds the result of one IMU calibration run (accelerometer mean, spread and scale, optional
 * gyroscope bias, flags, temperature and a comparison with earlier runs) and round-trips it
 * through a JSON string. toJson writes the fields, leaving out nullable ones that are null, and
 * fromJson reads them back. fromJson yields null instead of throwing when the text is malformed or
 * a required key is missing. compareDaily builds a DailyComparison from the current run and
 * optional earlier runs, measuring tilt as the angle between mean accelerometer vectors via
 * angleDegrees.
 */
package pl.quameno.app.calibration

import kotlin.math.acos
import org.json.JSONObject
import pl.quameno.app.recording.Vector3

const val SENSOR_TYPE_ACCELEROMETER = 1
const val SENSOR_TYPE_GYROSCOPE = 4
/**
 * Reference for the gravity error in compareDaily: a mean vector of norm 9.9 gives (9.9 / 9.80665
 * − 1) × 100 ≈ 0.95 percent.
 */
const val STANDARD_GRAVITY = 9.80665

data class ImuCalibration(
    val mode: CalibrationMode,
    val calibratedAtMs: Long,
    val durationNs: Long,
    val accelerometerSampleCount: Long,
    val gyroscopeSampleCount: Long,
    val accelerometerMean: Vector3,
    val accelerometerStd: Vector3,
    val accelerometerScale: Double,
    val gyroscopeBias: Vector3?,
    val gyroscopeStd: Vector3?,
    val movingWindows: Int,
    val unreliable: Boolean,
    val vibrationDetected: Boolean,
    val sixAxisCalibratedAtMs: Long?,
    val temperature: DeviceTemperature,
    val comparison: DailyComparison?,
    val accelerometerSensor: String,
    val gyroscopeSensor: String?,
    val algorithmVersion: Int = ALGORITHM_VERSION,
) {
    val accelerometerMagnitude: Double get() = accelerometerMean.norm()

    /**
     * putOpt drops null values, so a missing gyroscope bias, six-axis timestamp, comparison or
     * gyroscope sensor leaves no key at all, which matches the opt and has checks in fromJson.
     */
    fun toJson(): String = JSONObject()
        .put("mode", mode.name).put("calibratedAtMs", calibratedAtMs).put("durationNs", durationNs)
        .put("accelerometerSampleCount", accelerometerSampleCount)
        .put("gyroscopeSampleCount", gyroscopeSampleCount)
        .put("accelerometerMean", accelerometerMean.toJson())
        .put("accelerometerStd", accelerometerStd.toJson())
        .put("accelerometerScale", accelerometerScale)
        .putOpt("gyroscopeBias", gyroscopeBias?.toJson())
        .putOpt("gyroscopeStd", gyroscopeStd?.toJson())
        .put("movingWindows", movingWindows).put("unreliable", unreliable)
        .put("vibrationDetected", vibrationDetected).putOpt("sixAxisCalibratedAtMs", sixAxisCalibratedAtMs)
        .put("temperature", temperature.toJson()).putOpt("comparison", comparison?.toJson())
        .put("accelerometerSensor", accelerometerSensor).putOpt("gyroscopeSensor", gyroscopeSensor)
        .put("algorithmVersion", algorithmVersion).toString()

    companion object {
        const val ALGORITHM_VERSION = 2
        // Any exception inside, such as a missing required key, a wrong type or an unknown mode
        // name from valueOf, becomes null. algorithmVersion is read as required here, so its
        // default applies only when the object is built in code.
        fun fromJson(json: String): ImuCalibration? = runCatching {
            val value = JSONObject(json)
            ImuCalibration(
                mode = CalibrationMode.valueOf(value.getString("mode")),
                calibratedAtMs = value.getLong("calibratedAtMs"), durationNs = value.getLong("durationNs"),
                accelerometerSampleCount = value.getLong("accelerometerSampleCount"),
                gyroscopeSampleCount = value.getLong("gyroscopeSampleCount"),
                accelerometerMean = vector(value.getJSONObject("accelerometerMean")),
                accelerometerStd = vector(value.getJSONObject("accelerometerStd")),
                accelerometerScale = value.getDouble("accelerometerScale"),
                gyroscopeBias = value.optJSONObject("gyroscopeBias")?.let { vector(it) },
                gyroscopeStd = value.optJSONObject("gyroscopeStd")?.let { vector(it) },
                movingWindows = value.getInt("movingWindows"), unreliable = value.getBoolean("unreliable"),
                vibrationDetected = value.getBoolean("vibrationDetected"),
                sixAxisCalibratedAtMs = if (value.has("sixAxisCalibratedAtMs")) value.getLong("sixAxisCalibratedAtMs") else null,
                temperature = DeviceTemperature.fromJson(value.optJSONObject("temperature")),
                comparison = DailyComparison.fromJson(value.optJSONObject("comparison")),
                accelerometerSensor = value.getString("accelerometerSensor"),
                gyroscopeSensor = if (value.has("gyroscopeSensor")) value.getString("gyroscopeSensor") else null,
                algorithmVersion = value.getInt("algorithmVersion"),
            )
        }.getOrNull()
    }
}

/**
 * Tilt values are null when no baseline or previous run is given, or when angleDegrees finds no
 * angle. Gravity error and drift need a six-axis timestamp, and drift also needs a gyroscope bias.
 */
fun compareDaily(current: ImuCalibration, baseline: ImuCalibration?, previous: ImuCalibration?): DailyComparison = DailyComparison(
    tiltFromBaselineDegrees = baseline?.let { angleDegrees(current.accelerometerMean, it.accelerometerMean) },
    tiltFromPreviousDegrees = previous?.let { angleDegrees(current.accelerometerMean, it.accelerometerMean) },
    sixAxisGravityErrorPercent = if (current.sixAxisCalibratedAtMs != null) {
        (current.accelerometerMagnitude / STANDARD_GRAVITY - 1.0) * 100.0
    } else null,
    sixAxisGyroscopeDrift = if (current.sixAxisCalibratedAtMs != null) current.gyroscopeBias?.norm() else null,
)

fun angleDegrees(a: Vector3, b: Vector3): Double? {
    val denominator = a.norm() * b.norm()
    // A zero-length vector has no direction, so there is no angle. A NaN in either norm makes the
    // product NaN and is rejected too.
    if (denominator == 0.0 || denominator.isNaN()) return null
    // Clamping keeps rounding from pushing the ratio just past ±1, where acos would return NaN.
    // For example, (0,0,9.8) and (0,9.8,0) give cosine 0 and 90 degrees.
    val cosine = ((a.x * b.x + a.y * b.y + a.z * b.z) / denominator).coerceIn(-1.0, 1.0)
    return Math.toDegrees(acos(cosine))
}
