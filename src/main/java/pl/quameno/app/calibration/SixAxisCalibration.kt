/*
 * Holds the outcome of a six-axis sensor calibration (per-axis accelerometer bias and scale,
 * optional gyroscope bias, per-face means, sample counts, noise, sensor names and temperature),
 * applies it to raw readings and round-trips it through JSON. The accelerometer bias and scale
 * vectors are derived from `accelerometer` on each access. JSON stores them as two separate
 * vectors, and `fromJson` rebuilds the per-axis corrections from them. Gyroscope fields are
 * nullable and are left out of the JSON when absent.
 */
package pl.quameno.app.calibration

import kotlin.math.abs
import org.json.JSONObject
import pl.quameno.app.recording.Vector3

data class SixAxisCalibration(
    val calibratedAtMs: Long,
    val accelerometer: SixFaceCalibrationResult,
    val gyroscopeBias: Vector3?,
    val faceMeans: Map<Face, Vector3>,
    val accelerometerSampleCount: Long,
    val gyroscopeSampleCount: Long,
    val accelerometerNoise: Vector3,
    val gyroscopeNoise: Vector3?,
    val accelerometerSensor: String,
    val gyroscopeSensor: String?,
    val temperature: DeviceTemperature,
    val algorithmVersion: Int = ALGORITHM_VERSION,
) {
    /**
     * Rebuilt from the three axis corrections on every read, so it always matches `accelerometer`.
     */
    val accelerometerBias: Vector3
        get() = Vector3(accelerometer.x.bias, accelerometer.y.bias, accelerometer.z.bias)

    val accelerometerScale: Vector3
        get() = Vector3(accelerometer.x.scale, accelerometer.y.scale, accelerometer.z.scale)

    /**
     * Subtracts the bias first and then scales. For example, x = 9.9 with bias 0.1 and scale 1.0
     * gives 9.8. Results are narrowed to Float.
     */
    fun correctAccelerometer(x: Float, y: Float, z: Float): FloatArray = floatArrayOf(
        ((x - accelerometer.x.bias) * accelerometer.x.scale).toFloat(),
        ((y - accelerometer.y.bias) * accelerometer.y.scale).toFloat(),
        ((z - accelerometer.z.bias) * accelerometer.z.scale).toFloat(),
    )

    fun correctGyroscope(x: Float, y: Float, z: Float): FloatArray {
        // With no gyroscope bias, the reading passes through unchanged.
        val biasValue = gyroscopeBias ?: return floatArrayOf(x, y, z)
        return floatArrayOf(
            (x - biasValue.x).toFloat(),
            (y - biasValue.y).toFloat(),
            (z - biasValue.z).toFloat(),
        )
    }

    /**
     * `putOpt` skips null values, so missing gyroscope data produces no key. `fromJson` then reads
     * it back as null.
     */
    fun toJson(): String = JSONObject()
        .put("calibratedAtMs", calibratedAtMs)
        .put("accelerometerBias", accelerometerBias.toJson())
        .put("accelerometerScale", accelerometerScale.toJson())
        .putOpt("gyroscopeBias", gyroscopeBias?.toJson())
        .put(
            "faceMeans",
            JSONObject().apply {
                // Face enum names are the keys, which `fromJson` matches against `Face.entries`.
                faceMeans.forEach { (face, value) -> put(face.name, value.toJson()) }
            },
        )
        .put("accelerometerSampleCount", accelerometerSampleCount)
        .put("gyroscopeSampleCount", gyroscopeSampleCount)
        .put("accelerometerNoise", accelerometerNoise.toJson())
        .putOpt("gyroscopeNoise", gyroscopeNoise?.toJson())
        .put("accelerometerSensor", accelerometerSensor)
        .putOpt("gyroscopeSensor", gyroscopeSensor)
        .put("temperature", temperature.toJson())
        .put("algorithmVersion", algorithmVersion)
        .toString()

    companion object {
        const val ALGORITHM_VERSION: Int = 1
        // Both scale bounds are inclusive, so a scale of 1.10 passes and 1.12 fails.
        private const val MIN_PLAUSIBLE_SCALE = 0.90
        private const val MAX_PLAUSIBLE_SCALE = 1.10
        private const val MAX_PLAUSIBLE_BIAS = 1.0

        // A result is accepted only if all three axes pass both the scale range and the absolute
        // bias limit.
        fun isPlausible(result: SixFaceCalibrationResult): Boolean =
            listOf(result.x, result.y, result.z).all { correction ->
                correction.scale in MIN_PLAUSIBLE_SCALE..MAX_PLAUSIBLE_SCALE &&
                    abs(correction.bias) <= MAX_PLAUSIBLE_BIAS
            }

        // Any malformed JSON, missing required key or wrong type throws inside `runCatching` and
        // yields null, not a partial object.
        fun fromJson(json: String): SixAxisCalibration? = runCatching {
            val source = JSONObject(json)
            val accelerometerBias = vector(source.getJSONObject("accelerometerBias"))
            val accelerometerScale = vector(source.getJSONObject("accelerometerScale"))
            val faceMeansJson = source.getJSONObject("faceMeans")
            SixAxisCalibration(
                calibratedAtMs = source.getLong("calibratedAtMs"),
                accelerometer = SixFaceCalibrationResult(
                    x = AxisCorrection(accelerometerBias.x, accelerometerScale.x),
                    y = AxisCorrection(accelerometerBias.y, accelerometerScale.y),
                    z = AxisCorrection(accelerometerBias.z, accelerometerScale.z),
                ),
                gyroscopeBias = source.optJSONObject("gyroscopeBias")?.let { vector(it) },
                faceMeans = Face.entries
                    .filter { faceMeansJson.has(it.name) }
                    .associateWith { vector(faceMeansJson.getJSONObject(it.name)) },
                accelerometerSampleCount = source.getLong("accelerometerSampleCount"),
                gyroscopeSampleCount = source.getLong("gyroscopeSampleCount"),
                accelerometerNoise = vector(source.getJSONObject("accelerometerNoise")),
                gyroscopeNoise = source.optJSONObject("gyroscopeNoise")?.let { vector(it) },
                accelerometerSensor = source.getString("accelerometerSensor"),
                gyroscopeSensor = if (source.has("gyroscopeSensor")) source.getString("gyroscopeSensor") else null,
                temperature = DeviceTemperature.fromJson(source.optJSONObject("temperature")),
                algorithmVersion = source.getInt("algorithmVersion"),
            )
        }.getOrNull()
    }
}

fun Vector3.toJson(): JSONObject = JSONObject()
    .put("x", x)
    .put("y", y)
    .put("z", z)

/**
 * All three keys are required, and `getDouble` throws if any is missing or non-numeric.
 */
fun vector(json: JSONObject): Vector3 = Vector3(
    x = json.getDouble("x"),
    y = json.getDouble("y"),
    z = json.getDouble("z"),
)
