/*
 * Runs a SensorCapabilityProbe on a background coroutine and publishes its progress and latest
 * report through a StateFlow. That StateFlow starts from the report already in
 * SensorCapabilityStore. start lets only one probe run at a time. Its finally block clears
 * `running` and increments finishedAttempts whether the probe was skipped, succeeded, threw or was
 * cancelled. runProbe saves and publishes a new report unless that would replace a complete report
 * with an incomplete one for the same fingerprint.
 */
package pl.quameno.app.settings

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.quameno.app.recording.SensorCapabilityProbe
import pl.quameno.app.recording.SensorCapabilityReport
import pl.quameno.app.storage.SessionStore

/**
 * Uruchamia test IMU w tle. Pomija test podczas pełnego nagrywania i nie nadpisuje
 * kompletnego wyniku niepełnym dla tego samego fingerprintu.
 */
class SensorCapabilityProbeRunner(
    context: Context,
    private val store: SensorCapabilityStore,
    private val sessionStore: SessionStore,
) {
    private val probe = SensorCapabilityProbe(context.applicationContext)
    /**
     * With SupervisorJob, a failed launch does not cancel the scope, so later start calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val running = AtomicBoolean(false)

    private val _state = MutableStateFlow(SensorCapabilityState(store.load(), running = false))
    val state: StateFlow<SensorCapabilityState> = _state.asStateFlow()

    /**
     * True when there is no report, when the probe's current fingerprint differs from the stored
     * one, or when the stored report is incomplete.
     */
    fun needsTest(): Boolean {
        val report = _state.value.report ?: return true
        return report.fingerprint != probe.fingerprint() || !report.isComplete
    }

    fun start() {
        // A call made while a probe is running returns here without launching a second probe.
        if (!running.compareAndSet(false, true)) return
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the measured start.
        _state.update { it.copy(running = true, startedAtElapsedMs = SystemClock.elapsedRealtime()) }
        scope.launch {
            try {
                runProbe()
            } finally {
                running.set(false)
                _state.update {
                    it.copy(running = false, startedAtElapsedMs = null, finishedAttempts = it.finishedAttempts + 1)
                }
            }
        }
    }

    private suspend fun runProbe() {
        // During a full recording the method returns before probing, with report and
        // lastAttemptFailed unchanged, though the finally block in start still counts the attempt.
        if (sessionStore.activeSession()?.isFullRecording == true) return
        try {
            val report = probe.run()
            Log.i(
                TAG,
                "Test IMU: akcelerometr ${report.accelerometer.measurement?.effectiveHz} Hz, " +
                    "żyroskop ${report.gyroscope.measurement?.effectiveHz} Hz",
            )
            val previous = _state.value.report
            // If the previous report is complete with fingerprint F and the new one is incomplete
            // with F, the previous report stays. An incomplete report with a different fingerprint
            // is saved.
            if (!report.isComplete && previous?.isComplete == true &&
                previous.fingerprint == report.fingerprint
            ) {
                Log.w(TAG, "Test IMU niepełny; zostaje poprzedni wynik")
                _state.update { it.copy(lastAttemptFailed = true) }
                return
            }
            store.save(report)
            _state.update { it.copy(report = report, lastAttemptFailed = !report.isComplete) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: RuntimeException) {
            Log.w(TAG, "Test możliwości IMU przerwany", error)
            _state.update { it.copy(lastAttemptFailed = true) }
        }
    }

    private companion object {
        const val TAG = "MnowSensorProbe"
    }
}
