/*
 * Wraps the sensor capability runner's start call as the IMU test screen's callback object.
 */
package pl.quameno.app

import pl.quameno.app.settings.SensorCapabilityProbeRunner

internal class StartSensorProbeRef(
    private val runner: SensorCapabilityProbeRunner,
) : () -> Unit {
    override fun invoke() = runner.start()
}
