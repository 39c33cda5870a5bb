/*
 * Records the battery temperature in tenths of a degree Celsius and whether the device is
 * charging. `read` takes these from the sticky battery broadcast, and `toJson`/`fromJson` store
 * them. `UNKNOWN` is the fallback for missing JSON or a failed read.
 */
package pl.quameno.app.calibration

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import org.json.JSONObject

/** Battery temperature and charging state of the device. */
data class DeviceTemperature(
    val batteryDeciCelsius: Int?,
    val charging: Boolean,
) {
    /**
     * A null temperature is left out, while `charging` is always written.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .putOpt("batteryDeciCelsius", batteryDeciCelsius)
            .put("charging", charging)

    companion object {
        val UNKNOWN = DeviceTemperature(batteryDeciCelsius = null, charging = false)

        // A missing `charging` key reads as false, and a missing temperature as null.
        fun fromJson(json: JSONObject?): DeviceTemperature = json?.let {
            DeviceTemperature(
                batteryDeciCelsius =
                    if (it.has("batteryDeciCelsius")) it.getInt("batteryDeciCelsius") else null,
                charging = it.optBoolean("charging", false),
            )
        } ?: UNKNOWN

        fun read(context: Context): DeviceTemperature {
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing; an exception or a null intent gives `UNKNOWN`.
            val battery =
                runCatching { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
                    .getOrNull()
                    ?: return UNKNOWN
            // The `Int.MIN_VALUE` default lies outside the accepted range, so a missing extra
            // becomes a null temperature.
            val raw = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
            return DeviceTemperature(
                batteryDeciCelsius = raw.takeIf { it in MIN_DECI_CELSIUS..MAX_DECI_CELSIUS },
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL,
            )
        }

        private const val MIN_DECI_CELSIUS = -400
        private const val MAX_DECI_CELSIUS = 1000
    }
}
