package pl.quameno.app.host

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import pl.quameno.app.MnowRecordingService

/**
 * Stands in for the parts of Android's host that Robolectric leaves out: it neither creates the
 * manifest's content providers nor runs the services the app starts (it only records their
 * intents), runs the app outside its default process and gives it no validated network.
 * Sensors, location and camera come from Robolectric's own shadows.
 */
object AppHost {
    private const val STARTUP_AUTHORITY = "pl.quameno.app.androidx-startup"
    private const val IDLE_STEP_MS = 100L

    private var startedFor: Application? = null
    private var service: ServiceController<MnowRecordingService>? = null
    private var lastStartId = 0

    /**
     * Gives the device what a tablet has, the app in its default process (WorkManager schedules
     * only there) and an active network with internet, validated (what network work waits for),
     * then sets up androidx.startup's InitializationProvider, as the manifest declares it, so
     * WorkManager initializes. Runs once per application (Robolectric makes one per test).
     */
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        if (startedFor === application) return
        application.applicationInfo.processName = application.packageName
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // androidx keeps both singletons in statics, which outlive the application of an earlier
        // test in the same sandbox.
        clearStatics(AppInitializer::class.java, "sInstance")
        clearStatics(WorkManagerImpl::class.java, "sDelegatedInstance", "sDefaultInstance")
        service = null
        lastStartId = 0
        Robolectric.setupContentProvider(InitializationProvider::class.java, STARTUP_AUTHORITY)
        startedFor = application
    }

    /**
     * Hands every intent started for MnowRecordingService since the last call to one service
     * instance, created on first use and kept across intents until it has stopped itself: with
     * stopSelf(), or with stopSelf(startId) for the last intent delivered, as the system does.
     * Returns how many intents were delivered.
     */
    @Suppress("DEPRECATION") // withIntent is the way to hand one service instance another intent.
    fun runStartedServices(): Int {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var delivered = 0
        while (true) {
            val intent = application.nextStartedService ?: return delivered
            if (intent.component?.className != MnowRecordingService::class.java.name) continue
            service?.takeIf { shadowOf(it.get()).run { isStoppedBySelf && stopSelfId in listOf(0, lastStartId) } }?.let {
                it.destroy()
                service = null
            }
            val controller = service
                ?: Robolectric.buildService(MnowRecordingService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++lastStartId)
            delivered++
        }
    }

    /** Advances the main looper in steps of 100 ms, running started services after each step. */
    fun idle(steps: Int = 1) {
        repeat(steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IDLE_STEP_MS))
            runStartedServices()
        }
    }

    /** Destroys the running service, as the system does when the app goes away. */
    fun stop() {
        service?.destroy()
        service = null
    }

    private fun clearStatics(type: Class<*>, vararg names: String) = names.forEach { name ->
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
