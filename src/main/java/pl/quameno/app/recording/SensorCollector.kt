/*
 * Listens to the default accelerometer and gyroscope on its own handler thread and thins their
 * events per type with SensorSamplingGate. It applies the optional six-axis correction and passes
 * each kept reading to onSample as a SensorSample stamped with elapsed realtime and session
 * wall-clock time. start must run first, because it starts the thread and creates the handler that
 * registration uses. stop unregisters the listener and quits the thread. A HandlerThread cannot be
 * started twice, so one instance serves one start/stop cycle.
 */
package pl.quameno.app.recording

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import pl.quameno.app.calibration.SixAxisCalibration
import pl.quameno.app.config.AppConfig
import pl.quameno.app.time.SessionTimeReference

/**
 * Zbiera zdarzenia akcelerometru i żyroskopu, przerzedza je do skonfigurowanej częstotliwości
 * i koryguje odczyty przez [SixAxisCalibration], jeśli została podana.
 */
class SensorCollector(
    context: Context,
    private val config: AppConfig,
    private val timeReference: SessionTimeReference,
    private val correction: SixAxisCalibration?,
    private val onSample: (SensorSample) -> Unit
) : SensorEventListener {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val handlerThread = HandlerThread("mnow-sensor-collector")
    /**
     * Null until start; register passes it so callbacks run on the collector thread.
     */
    private var handler: Handler? = null
    private val samplingGate = SensorSamplingGate()

    fun start() {
        handlerThread.start()
        // Must be set before register, otherwise registerListener receives a null handler.
        handler = Handler(handlerThread.looper)
        register(
            Sensor.TYPE_ACCELEROMETER,
            config.sensors.accelerometer.enabled,
            config.sensors.accelerometer.samplingHz
        )
        register(
            Sensor.TYPE_GYROSCOPE,
            config.sensors.gyroscope.enabled,
            config.sensors.gyroscope.samplingHz
        )
    }

    fun stop() {
        // Unregisters from every sensor at once; quitSafely still lets messages already due be
        // handled.
        sensorManager.unregisterListener(this)
        handlerThread.quitSafely()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Other sensor types are dropped, and the configured rate also serves as the gate's
        // target.
        val samplingHz = samplingHzFor(event.sensor.type) ?: return
        // Thinning uses the sensor's own event timestamp, not the delivery time.
        if (!samplingGate.accept(event.sensor.type, event.timestamp, samplingHz)) {
            return
        }
        // Missing value components default to 0.
        val (x, y, z) = corrected(
            event.sensor.type,
            event.values.getOrElse(0) { 0f },
            event.values.getOrElse(1) { 0f },
            event.values.getOrElse(2) { 0f }
        )
        // Receipt time is read after correction, and the wall-clock time is derived from it
        // through the session reference.
        val elapsed = SystemClock.elapsedRealtimeNanos()
        onSample(
            SensorSample(
                sensorType = event.sensor.type,
                sensorTimestampNs = event.timestamp,
                elapsedRealtimeNs = elapsed,
                wallClockMs = timeReference.utcAt(elapsed),
                accuracy = event.accuracy,
                x = x,
                y = y,
                z = z
            )
        )
    }

    /**
     * Accuracy changes are not tracked here; each sample carries event.accuracy instead.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    private fun corrected(type: Int, x: Float, y: Float, z: Float): FloatArray {
        // Without a calibration, raw values pass through unchanged.
        val calibration = correction ?: return floatArrayOf(x, y, z)
        return when (type) {
            Sensor.TYPE_ACCELEROMETER -> calibration.correctAccelerometer(x, y, z)
            Sensor.TYPE_GYROSCOPE -> calibration.correctGyroscope(x, y, z)
            else -> floatArrayOf(x, y, z)
        }
    }

    private fun register(type: Int, enabled: Boolean, samplingHz: Int) {
        if (!enabled) return
        val sensor = sensorManager.getDefaultSensor(type)
        if (sensor == null) {
            Log.w(TAG, "Brak sensora o typie $type")
            return
        }
        // Integer division: 200 Hz gives 5000 µs and 300 Hz gives 3333 µs; the floor of 1 matters
        // only above 1,000,000 Hz.
        val samplingPeriodUs = (MICROSECONDS_PER_SECOND / samplingHz).coerceAtLeast(1)
        sensorManager.registerListener(this, sensor, samplingPeriodUs, handler)
    }

    /**
     * Same config values that start passed to register.
     */
    private fun samplingHzFor(sensorType: Int): Int? = when (sensorType) {
        Sensor.TYPE_ACCELEROMETER -> config.sensors.accelerometer.samplingHz
        Sensor.TYPE_GYROSCOPE -> config.sensors.gyroscope.samplingHz
        else -> null
    }

    private companion object {
        const val TAG = "MnowSensorCollector"
        const val MICROSECONDS_PER_SECOND = 1_000_000
    }
}
