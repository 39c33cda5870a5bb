/*
 * Keeps one sensor capability report as JSON in private shared preferences; each save replaces the
 * previous report.
 */
package pl.quameno.app.settings

import android.content.Context
import pl.quameno.app.recording.SensorCapabilityReport

class SensorCapabilityStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when no report has been saved yet.
     */
    fun load(): SensorCapabilityReport? =
        preferences.getString(REPORT_KEY, null)?.let(SensorCapabilityReport::fromJson)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    fun save(report: SensorCapabilityReport) {
        preferences.edit().putString(REPORT_KEY, report.toJson()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "sensor_capabilities"
        const val REPORT_KEY = "report"
    }
}
