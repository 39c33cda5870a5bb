/*
 * Streams motion-sensor readings to a callback until it returns false or a timeout passes, and
 * reports how the capture ended. run resolves every sensor, registers one listener on a fresh
 * HandlerThread, then suspends on a deferred that the listener completes. Once the thread has
 * started, the finally block unregisters the listener and stops the thread on every exit. A
 * companion Mutex makes concurrent run calls on any instance wait their turn.
 */
package pl.quameno.app.recording

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class ImuCapture(context: Context) {
    private val sensorManager: SensorManager = context.getSystemService(SensorManager::class.java)

    fun sensor(type: Int): Sensor? = sensorManager.getDefaultSensor(type)

    /**
     * Runs the requested sensors on one background thread, stops when the consumer returns
     * false or the timeout elapses, then unregisters all listeners before returning.
     */
    suspend fun run(
        sensorTypes: List<Int>,
        timeoutMs: Long,
        onEvent: (ImuEvent) -> Boolean,
    ): ImuCaptureOutcome = exclusive.withLock {
        // An unavailable type returns at once, before a thread is started or any listener is
        // registered.
        val sensors = sensorTypes.map { type ->
            sensor(type) ?: return@withLock ImuCaptureOutcome.SENSOR_MISSING
        }
        val completion = CompletableDeferred<Unit>()
        val isFinished = AtomicBoolean(false)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events already queued on the handler thread can still arrive after a stop or
                // timeout; this flag drops them so onEvent is not called again.
                if (isFinished.get()) return
                val continueCapture = onEvent(
                    ImuEvent(
                        sensorType = event.sensor.type,
                        timestampNs = event.timestamp,
                        x = event.values.getOrElse(0) { 0f },
                        y = event.values.getOrElse(1) { 0f },
                        z = event.values.getOrElse(2) { 0f },
                    ),
                )
                // onEvent runs on the handler thread, not on the caller's coroutine, and the
                // compare-and-set lets only the first false result complete the wait.
                if (!continueCapture && isFinished.compareAndSet(false, true)) {
                    completion.complete(Unit)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
        }
        val thread = HandlerThread("mnow-imu-capture")
        thread.start()
        try {
            val handler = Handler(thread.looper)
            // all stops at the first failed registration, and sensors already registered are
            // released by the unregister in finally. An empty type list registers nothing and
            // waits out the timeout, giving TIMED_OUT.
            val registered = sensors.all { sensor ->
                sensorManager.registerListener(
                    listener,
                    sensor,
                    HARDWARE_MAXIMUM_PERIOD_US,
                    handler,
                )
            }
            if (!registered) return@withLock ImuCaptureOutcome.REGISTRATION_FAILED
            val completed = withTimeoutOrNull(timeoutMs) { completion.await() } != null
            if (completed) ImuCaptureOutcome.FINISHED else ImuCaptureOutcome.TIMED_OUT
        } finally {
            isFinished.set(true)
            sensorManager.unregisterListener(listener)
            thread.quitSafely()
        }
    }

    companion object {
        /**
         * Zero is the value of SensorManager.SENSOR_DELAY_FASTEST, so events arrive as fast as the
         * hardware delivers them.
         */
        const val HARDWARE_MAXIMUM_PERIOD_US = 0

        // Process-wide lock: only one capture may hold the sensors at a time.
        private val exclusive = Mutex()
    }
}
