@file:JvmName("ImuCalibratorKt")

package pl.quameno.app.calibration

import android.hardware.Sensor

/**
 * Combines vendor, name and version, separated by slashes.
 */
fun describeSensor(sensor: Sensor): String = "${sensor.vendor}/${sensor.name}/${sensor.version}"
