/*
 * Records how fast the accelerometer and gyroscope actually delivered events, converts that record
 * to a JSON string and back, and derives one shared sampling ceiling from it. The limit takes the
 * slowest measurement from sensors without a failure, removes a 10 % margin and rounds down to a
 * 10 Hz step. fromJson reads back exactly the keys that toJson writes. Optional fields are omitted
 * when null and read only when present. Any parsing error makes fromJson return null instead of
 * throwing.
 */
package pl.quameno.app.recording

import org.json.JSONObject

/** Wynik pomiaru możliwości akcelerometru i żyroskopu. */
data class SensorCapabilityReport(
    val testedAtMs: Long,
    val fingerprint: String,
    val algorithmVersion: Int,
    val highSamplingRatePermission: Boolean,
    val accelerometer: SensorCapability,
    val gyroscope: SensorCapability
) {
    /** Wspólny limit: minimum z 90 % efektywnej próbkowalności obu sensorów. */
    val stableLimitHz: Int?
        get() = stableLimitHz(accelerometer, gyroscope)

    /**
     * A capability with a name but no measurement makes the report incomplete; one whose name is
     * null never does, even without a measurement.
     */
    val isComplete: Boolean
        get() = listOf(accelerometer, gyroscope).none { capability ->
            capability.measurement == null && capability.name != null
        }

    /**
     * One sensor reporting a cap through its own check is enough.
     */
    val looksSystemCapped: Boolean
        get() = accelerometer.looksSystemCapped() || gyroscope.looksSystemCapped()

    /**
     * Nested capabilities go through the private toJson extensions below, so every key written
     * here must match what fromJson and toCapability read.
     */
    fun toJson(): String = JSONObject()
        .put("testedAtMs", testedAtMs)
        .put("fingerprint", fingerprint)
        .put("algorithmVersion", algorithmVersion)
        .put("highSamplingRatePermission", highSamplingRatePermission)
        .put("accelerometer", accelerometer.toJson())
        .put("gyroscope", gyroscope.toJson())
        .toString()

    companion object {
        /** Krok, do którego limit jest zaokrąglany w dół. */
        const val LIMIT_STEP_HZ = 10

        /** Margines bezpieczeństwa odejmowany od zmierzonej częstotliwości. */
        const val SAFETY_MARGIN = 0.1

        /**
         * 90 % najniższej efektywnie osiągniętej częstotliwości spośród sensorów bez błędu,
         * zaokrąglone w dół do całych 10 Hz; null, gdy brak pomiarów lub wynik nie jest dodatni.
         */
        fun stableLimitHz(vararg sensors: SensorCapability): Int? {
            // A sensor with a recorded failure is ignored even if it carries a measurement,
            // sensors without a measurement are skipped, and if nothing remains the result is
            // null.
            val slowestMeasuredHz = sensors.filter { it.failure == null }
                .mapNotNull { it.measurement?.effectiveHz }
                .minOrNull()
                ?: return null
            // Example: slowest 415.7 Hz × 0.9 = 374.13, toInt gives 374, /10 gives 37, ×10 gives
            // 370 Hz; a slowest of 9 Hz gives 8.1 → 8 → 0, which takeIf turns into null.
            return (((slowestMeasuredHz * (1 - SAFETY_MARGIN)).toInt() / LIMIT_STEP_HZ) * LIMIT_STEP_HZ)
                .takeIf { it > 0 }
        }

        // Malformed JSON and missing required keys both end here as null; the caller cannot tell
        // them apart.
        fun fromJson(json: String): SensorCapabilityReport? = runCatching {
            val root = JSONObject(json)
            SensorCapabilityReport(
                testedAtMs = root.getLong("testedAtMs"),
                fingerprint = root.getString("fingerprint"),
                algorithmVersion = root.getInt("algorithmVersion"),
                highSamplingRatePermission = root.getBoolean("highSamplingRatePermission"),
                accelerometer = root.getJSONObject("accelerometer").toCapability(),
                gyroscope = root.getJSONObject("gyroscope").toCapability()
            )
        }.getOrNull()

        // putOpt skips null values, so absent fields are left out rather than written as JSON
        // null; toCapability depends on has() for that.
        private fun SensorCapability.toJson(): JSONObject = JSONObject()
            .put("sensorType", sensorType)
            .putOpt("name", name)
            .putOpt("vendor", vendor)
            .putOpt("version", version)
            .putOpt("minDelayUs", minDelayUs)
            .putOpt("failure", failure)
            .putOpt("measurement", measurement?.toJson())

        // All six fields are required on reading, so one missing key makes the whole fromJson
        // return null.
        private fun SamplingMeasurement.toJson(): JSONObject = JSONObject()
            .put("eventCount", eventCount)
            .put("durationNs", durationNs)
            .put("medianIntervalNs", medianIntervalNs)
            .put("p95IntervalNs", p95IntervalNs)
            .put("effectiveHz", effectiveHz)
            .put("gapCount", gapCount)

        // version and minDelayUs are read only when their key exists, and the measurement object
        // is optional.
        private fun JSONObject.toCapability(): SensorCapability = SensorCapability(
            sensorType = getInt("sensorType"),
            name = optStringOrNull("name"),
            vendor = optStringOrNull("vendor"),
            version = if (has("version")) getInt("version") else null,
            minDelayUs = if (has("minDelayUs")) getInt("minDelayUs") else null,
            measurement = optJSONObject("measurement")?.let { measurement ->
                SamplingMeasurement(
                    eventCount = measurement.getInt("eventCount"),
                    durationNs = measurement.getLong("durationNs"),
                    medianIntervalNs = measurement.getLong("medianIntervalNs"),
                    p95IntervalNs = measurement.getLong("p95IntervalNs"),
                    effectiveHz = measurement.getDouble("effectiveHz"),
                    gapCount = measurement.getInt("gapCount")
                )
            },
            failure = optStringOrNull("failure")
        )

        // An explicit JSON null is treated like a missing key, and both give Kotlin null.
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) getString(key) else null
    }
}
