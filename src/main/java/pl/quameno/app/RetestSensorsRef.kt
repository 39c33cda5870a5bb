/*
 * Wraps the sensor capability runner's start call as a no-argument callback object.
 */
package pl.quameno.app

import pl.quameno.app.settings.SensorCapabilityProbeRunner

internal class RetestSensorsRef(
    private val runner: SensorCapabilityProbeRunner,
) : () -> Unit {
    override fun invoke() = runner.start()
}
