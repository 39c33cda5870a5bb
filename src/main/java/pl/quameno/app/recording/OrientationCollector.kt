/*
 * Turns rotation-vector events into yaw, pitch and roll in degrees and passes them to onSample, at
 * most one per configured interval. start registers this object on its own HandlerThread, and stop
 * unregisters it and quits that thread. onSensorChanged runs on that thread and throttles by event
 * timestamp before it converts the vector.
 */
package pl.quameno.app.recording

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlin.math.PI
import pl.quameno.app.config.AppConfig
import pl.quameno.app.time.SessionTimeReference

class OrientationCollector(
    context: Context,
    private val config: AppConfig,
    private val timeReference: SessionTimeReference,
    private val onSample: (OrientationSample) -> Unit,
) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private var handlerThread = HandlerThread(THREAD_NAME)
    /**
     * This flag keeps a second start from registering twice. stop and a failed registration reset
     * it, so start can be retried.
     */
    private var started = false
    /**
     * stop does not clear this, so after a restart the throttling still measures from the last
     * sample accepted before it.
     */
    private var lastAcceptedElapsedNs: Long? = null

    fun start() {
        if (!config.orientation.enabled || started) return
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (sensor == null) {
            Log.w(TAG, "Brak TYPE_ROTATION_VECTOR; orientacja telefonu nie będzie rejestrowana")
            return
        }
        // A stopped thread cannot start again, so every start gets a new one.
        handlerThread = HandlerThread(THREAD_NAME).apply { start() }
        // The period is given in microseconds, so 100 ms becomes 100_000, capped at Int.MAX_VALUE.
        // The rate is only a hint, so onSensorChanged throttles again.
        val interval = (config.orientation.intervalMs * MICROSECONDS_PER_MILLISECOND)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
        started = sensorManager.registerListener(
            this,
            sensor,
            interval,
            Handler(handlerThread.looper),
        )
        if (!started) {
            Log.w(TAG, "Nie można zarejestrować TYPE_ROTATION_VECTOR")
            handlerThread.quitSafely()
        }
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        if (handlerThread.isAlive) handlerThread.quitSafely()
        started = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        val elapsedNs = event.timestamp
        val last = lastAcceptedElapsedNs
        // With a 100 ms interval and the last accepted sample at 1_000_000_000 ns, an event at
        // 1_050_000_000 is skipped and one at 1_100_000_000 is kept.
        if (
            last != null &&
            elapsedNs - last < config.orientation.intervalMs * NANOSECONDS_PER_MILLISECOND
        ) {
            return
        }
        lastAcceptedElapsedNs = elapsedNs
        val rotation = FloatArray(9)
        val orientation = FloatArray(3)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, orientation)
        onSample(
            OrientationSample(
                elapsedRealtimeNs = elapsedNs,
                wallClockMs = timeReference.utcAt(elapsedNs),
                accuracy = event.accuracy,
                yawDegrees = orientation[0].toDegrees().normalizeDegrees(),
                pitchDegrees = orientation[1].toDegrees(),
                rollDegrees = orientation[2].toDegrees(),
            ),
        )
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    private fun Float.toDegrees(): Float = (this * 180.0 / PI).toFloat()

    /**
     * This maps azimuth from -180..180 into 0..360: -90 gives (-90 + 360) % 360 = 270. Pitch and
     * roll keep their sign.
     */
    private fun Float.normalizeDegrees(): Float = ((this % 360f) + 360f) % 360f

    private companion object {
        const val TAG = "MnowOrientationCollector"
        const val THREAD_NAME = "mnow-orientation-collector"
        const val MICROSECONDS_PER_MILLISECOND = 1_000L
        const val NANOSECONDS_PER_MILLISECOND = 1_000_000L
    }
}
