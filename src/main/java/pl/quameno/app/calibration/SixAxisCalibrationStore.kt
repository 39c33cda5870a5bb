/*
 * Persists the latest six-axis calibration and a separate daily baseline as JSON strings in one
 * private preferences file. Saving a new six-axis calibration discards the stored daily baseline.
 */
package pl.quameno.app.calibration

import android.content.Context
import android.content.SharedPreferences

class SixAxisCalibrationStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or the stored JSON fails to parse.
     */
    fun latest(): SixAxisCalibration? =
        preferences.getString(SIX_AXIS_KEY, null)?.let(SixAxisCalibration::fromJson)

    /**
     * The daily baseline is removed in the same edit, so it is never kept alongside a newer
     * calibration. `apply` writes asynchronously.
     */
    fun save(calibration: SixAxisCalibration) {
        preferences
            .edit()
            .putString(SIX_AXIS_KEY, calibration.toJson())
            .remove(DAILY_BASELINE_KEY)
            .apply()
    }

    fun dailyBaseline(): ImuCalibration? =
        preferences.getString(DAILY_BASELINE_KEY, null)?.let(ImuCalibration::fromJson)

    fun saveDailyBaseline(calibration: ImuCalibration) {
        // Overwrites any earlier baseline and leaves the six-axis entry untouched.
        preferences.edit().putString(DAILY_BASELINE_KEY, calibration.toJson()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "imu_six_axis_calibration"
        const val SIX_AXIS_KEY = "six_axis"
        const val DAILY_BASELINE_KEY = "daily_baseline"
    }
}
