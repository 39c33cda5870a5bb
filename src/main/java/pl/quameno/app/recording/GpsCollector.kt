/*
 * Collects device positions while started and hands each to onSample as a GpsSample. It uses fused
 * location updates when Play Services is available, and falls back to the platform GPS provider
 * otherwise or when the fused request fails. Both paths deliver on a dedicated handler thread and
 * funnel into recordLocation, where a debouncer drops fixes that arrive closer together than the
 * configured interval. start does nothing when GPS is disabled in config or collection is already
 * running, and stop clears the started flag.
 */
package pl.quameno.app.recording

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.HandlerThread
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import pl.quameno.app.config.AppConfig
import pl.quameno.app.time.SessionTimeReference

class GpsCollector(
    context: Context,
    private val config: AppConfig,
    private val timeReference: SessionTimeReference,
    private val onSample: (GpsSample) -> Unit,
) : LocationListener {

    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    /**
     * Checked once at construction, so a later change in Play Services availability is not picked
     * up.
     */
    private val playServicesAvailable = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    private var handlerThread = HandlerThread(THREAD_NAME)
    /**
     * Converted to nanoseconds to match Location.elapsedRealtimeNanos; for example, 1000 ms
     * becomes 1_000_000_000 ns.
     */
    private val sampleDebouncer = GpsSampleDebouncer(
        minimumIntervalNs = config.gps.intervalMs * NANOSECONDS_PER_MILLISECOND,
    )
    /**
     * Prevents a second registration and lets the fused failure listener tell whether stop has
     * already run.
     */
    private var started = false

    private val fusedLocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A batch can hold several fixes, and each one is debounced separately.
            result.locations.forEach(::recordLocation)
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (!config.gps.enabled || started) {
            return
        }
        started = true
        // A stopped thread cannot start again, so every start gets a new one.
        handlerThread = HandlerThread(THREAD_NAME).apply { start() }
        if (playServicesAvailable) {
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                config.gps.intervalMs,
            ).setMinUpdateIntervalMillis(config.gps.intervalMs).build()
            // Callbacks run on the handler thread's looper, so onSample is invoked off the main
            // thread.
            fusedLocationClient.requestLocationUpdates(
                request,
                fusedLocationCallback,
                handlerThread.looper,
            ).addOnFailureListener { error ->
                Log.w(TAG, "Fused Location Provider niedostępny; używam GPS_PROVIDER", error)
                // The failure can arrive after stop(), and this check keeps a stopped collector
                // from registering with the GPS provider.
                if (started) {
                    startWithLocationManager()
                }
            }
        } else {
            startWithLocationManager()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startWithLocationManager() {
        // Nothing is retried here and started stays true, so a later start() returns early until
        // stop() is called.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.w(TAG, "GPS jest wyłączony; pozycje nie będą rejestrowane")
            return
        }
        // A minimum distance of 0 means only time throttles updates.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            config.gps.intervalMs,
            0f,
            this,
            handlerThread.looper,
        )
    }

    fun stop() {
        started = false
        // Both removals run whichever path was registered.
        fusedLocationClient.removeLocationUpdates(fusedLocationCallback)
        locationManager.removeUpdates(this)
        // quitSafely still delivers messages already due before the looper ends.
        if (handlerThread.isAlive) {
            handlerThread.quitSafely()
        }
    }

    override fun onLocationChanged(location: Location) {
        recordLocation(location)
    }

    private fun recordLocation(location: Location) {
        // Fixes within the minimum interval of the last accepted fix are discarded.
        if (!sampleDebouncer.accept(location.elapsedRealtimeNanos)) {
            return
        }
        onSample(
            GpsSample(
                elapsedRealtimeNs = location.elapsedRealtimeNanos,
                wallClockMs = timeReference.utcAt(location.elapsedRealtimeNanos),
                latitude = location.latitude,
                longitude = location.longitude,
                altitudeMeters = location.altitude.takeIf { location.hasAltitude() },
                speedMetersPerSecond = location.speed.takeIf { location.hasSpeed() },
                bearingDegrees = location.bearing.takeIf { location.hasBearing() },
            )
        )
    }

    private companion object {
        const val TAG = "MnowGpsCollector"
        const val THREAD_NAME = "mnow-gps-collector"
        const val NANOSECONDS_PER_MILLISECOND = 1_000_000L
    }
}
