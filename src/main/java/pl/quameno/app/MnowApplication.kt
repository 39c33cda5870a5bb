/*
 * Holds the app's shared stores and calibrators, each built lazily on first access, after the
 * application context exists. Some instances are shared: the sensor probe runner gets the same
 * session store, and both calibrators get the same six-axis store. currentConfig reloads the
 * config from assets on every call, then applies the administrator's sampling, upload-target and
 * registration overrides in that order, passing the stable rate limit from the latest probe
 * report, or null when none exists.
 */
package pl.quameno.app

import android.app.Application
import pl.quameno.app.calibration.DailyCalibrationHistory
import pl.quameno.app.calibration.ImuCalibrator
import pl.quameno.app.calibration.SixAxisCalibrationStore
import pl.quameno.app.calibration.SixAxisCalibrator
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.AppConfigLoader
import pl.quameno.app.settings.AdministratorSettings
import pl.quameno.app.settings.SensorCapabilityProbeRunner
import pl.quameno.app.settings.SensorCapabilityStore
import pl.quameno.app.storage.SegmentStore
import pl.quameno.app.storage.SessionStore
import pl.quameno.app.ui.flow.StartupFlow

/**
 * Application-level dependency container. Holds shared stores and builds the app config
 * from assets.
 */
class MnowApplication : Application() {
    val sessionStore: SessionStore by lazy { SessionStore(this) }
    val segmentStore: SegmentStore by lazy { SegmentStore(this) }
    val administratorSettings: AdministratorSettings by lazy { AdministratorSettings(this) }
    val sensorCapabilities: SensorCapabilityProbeRunner by lazy {
        // Shares the application's session store.
        SensorCapabilityProbeRunner(this, SensorCapabilityStore(this), sessionStore)
    }
    /**
     * Passed to both sixAxisCalibrator and imuCalibrator, so they work on one shared instance.
     */
    val sixAxisStore: SixAxisCalibrationStore by lazy { SixAxisCalibrationStore(this) }
    val dailyCalibrationHistory: DailyCalibrationHistory by lazy { DailyCalibrationHistory(this) }
    val sixAxisCalibrator: SixAxisCalibrator by lazy { SixAxisCalibrator(this, sixAxisStore) }
    /**
     * First access here also builds dailyCalibrationHistory and sixAxisStore if they are not built
     * yet.
     */
    internal val imuCalibrator: ImuCalibrator by lazy {
        ImuCalibrator(this, dailyCalibrationHistory, sixAxisStore)
    }
    /**
     * Created eagerly when the application is constructed, unlike the lazy members above.
     */
    internal val startupFlow: StartupFlow = StartupFlow()

    /**
     * Loads the runtime config and applies the administrator's sensor sampling, upload target
     * and device registration.
     */
    fun currentConfig(): AppConfig =
        AppConfigLoader.load(assets).let { config ->
            administratorSettings.applyDeviceRegistration(
                administratorSettings.applyUploadTarget(
                    administratorSettings.applySensorSampling(
                        config,
                        sensorCapabilities.state.value.report?.stableLimitHz,
                    )
                )
            )
        }
}
