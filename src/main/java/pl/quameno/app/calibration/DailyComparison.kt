/*
 * Holds four optional drift figures and converts them to and from JSON. `toJson` leaves out null
 * fields through `putOpt`, and `fromJson` reads only the keys that are present, so a null value
 * round-trips as a missing key.
 */
package pl.quameno.app.calibration

import org.json.JSONObject

/** Drift diagnostics for a daily calibration; each value is optional. */
data class DailyComparison(
    val tiltFromBaselineDegrees: Double?,
    val tiltFromPreviousDegrees: Double?,
    val sixAxisGravityErrorPercent: Double?,
    val sixAxisGyroscopeDrift: Double?,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .putOpt("tiltFromBaselineDegrees", tiltFromBaselineDegrees)
            .putOpt("tiltFromPreviousDegrees", tiltFromPreviousDegrees)
            .putOpt("sixAxisGravityErrorPercent", sixAxisGravityErrorPercent)
            .putOpt("sixAxisGyroscopeDrift", sixAxisGyroscopeDrift)

    companion object {
        // A null JSON object gives a null comparison rather than one with all fields empty.
        fun fromJson(json: JSONObject?): DailyComparison? = json?.let {
            DailyComparison(
                tiltFromBaselineDegrees = it.optDoubleOrNull("tiltFromBaselineDegrees"),
                tiltFromPreviousDegrees = it.optDoubleOrNull("tiltFromPreviousDegrees"),
                sixAxisGravityErrorPercent = it.optDoubleOrNull("sixAxisGravityErrorPercent"),
                sixAxisGyroscopeDrift = it.optDoubleOrNull("sixAxisGyroscopeDrift"),
            )
        }

        // A key that is present but cannot be read as a number makes `getDouble` throw
        // `JSONException` instead of returning null.
        private fun JSONObject.optDoubleOrNull(key: String): Double? =
            if (has(key)) getDouble(key) else null
    }
}
