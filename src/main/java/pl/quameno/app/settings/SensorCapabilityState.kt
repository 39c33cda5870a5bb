/*
 * Holds a sensor capability report, which may be absent, plus whether a check is running and
 * counts of finished attempts.
 */
package pl.quameno.app.settings

import pl.quameno.app.recording.SensorCapabilityReport

data class SensorCapabilityState(
    val report: SensorCapabilityReport?,
    val running: Boolean,
    val startedAtElapsedMs: Long? = null,
    val lastAttemptFailed: Boolean = false,
    val finishedAttempts: Int = 0
)
