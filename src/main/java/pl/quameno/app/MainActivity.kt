/*
 * Hosts the app's single Compose UI. It loads the config, picks the screen to show from the view
 * model state and the application's startup flow, and wires each screen's callbacks to the
 * calibrators, sensor probe, settings and view model. It also runs the location and camera
 * permission chains. A caller hands a continuation to requestLocationPermissionThen or
 * requestCameraPermissionThen, the continuation is parked in a field while a system dialog is
 * open, and the matching activity-result callback clears the field and then either runs the
 * continuation or sets locationWarning. Location always goes in this order: permission, then the
 * device location setting, then the continuation.
 */
package pl.quameno.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import pl.quameno.app.calibration.SixAxisOutcome
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.AppConfigLoader
import pl.quameno.app.settings.AdministratorSettingsControls
import pl.quameno.app.settings.DeviceRegistrationQr
import pl.quameno.app.settings.QrTokenScannerDialog
import pl.quameno.app.ui.components.MarkScreenShown
import pl.quameno.app.ui.flow.AppScreen
import pl.quameno.app.ui.flow.resolveScreen
import pl.quameno.app.ui.screens.DailyCalibrationScreen
import pl.quameno.app.ui.screens.ImuTestScreen
import pl.quameno.app.ui.screens.MountTabletScreen
import pl.quameno.app.ui.screens.RegisterScreen
import pl.quameno.app.ui.screens.RegisteredScreen
import pl.quameno.app.ui.screens.RunningScreen
import pl.quameno.app.ui.screens.SixAxisResultScreen
import pl.quameno.app.ui.screens.SixAxisScreen
import pl.quameno.app.ui.screens.StartSessionScreen
import pl.quameno.app.ui.theme.MnowandroidTheme

class MainActivity : ComponentActivity() {

    /**
     * Continuation waiting for the location permission result. A later non-null request replaces
     * it before the result arrives. The result callback takes it out and clears it.
     */
    private var afterLocationPermission: (() -> Unit)? = null
    /**
     * True from launching the permission dialog until its result arrives, so repeated requests
     * open only one dialog.
     */
    private var locationPermissionRequestPending = false
    /**
     * Continuation waiting for the Play services location-settings dialog. It is set only just
     * before that dialog is launched.
     */
    private var afterLocationEnabled: (() -> Unit)? = null
    /**
     * One-shot flag read by the launch effect in TipperApp, which clears it after the first check.
     */
    private var askLocationPermissionOnLaunch = false
    /**
     * String resource id of the location warning passed to the start-session and running screens,
     * or null for no warning. It is Compose state, so those screens recompose when it changes.
     */
    private var locationWarning by mutableStateOf<Int?>(null)
    /**
     * Continuation that opens the token scanner once camera permission is granted.
     */
    private var scanTokenAfterCameraPermission: (() -> Unit)? = null

    /**
     * The permissions map passed to this callback is ignored; only fine-location permission
     * decides the outcome, so coarse permission alone counts as a denial and shows the warning. On
     * a grant, a stored continuation moves on to the location-enabled check. On a grant with
     * nothing stored, as with the launch-time prompt, nothing more happens.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            val continuation = afterLocationPermission
            // Cleared before use so each stored continuation runs at most once and a new request
            // can store its own.
            afterLocationPermission = null
            // Reset so the next request can open the dialog again.
            locationPermissionRequestPending = false
            if (hasFineLocationPermission()) {
                continuation?.let { ensureLocationEnabledThen(it) }
            } else {
                locationWarning = R.string.location_permission_required
            }
        }

    /**
     * Counts as success if the user accepted, or if location is on anyway. On failure the
     * continuation is dropped and the location_disabled warning is shown.
     */
    private val locationSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val continuation = afterLocationEnabled
            afterLocationEnabled = null
            if (result.resultCode == RESULT_OK || isLocationEnabled()) {
                locationWarning = null
                continuation?.invoke()
            } else {
                locationWarning = R.string.location_disabled
            }
        }

    /**
     * The continuation runs only if permission was granted and one was stored. A denial drops it
     * without any message.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val continuation = scanTokenAfterCameraPermission
            scanTokenAfterCameraPermission = null
            if (granted && continuation != null) {
                continuation()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null only on a fresh launch, so the launch-time location prompt is
        // not repeated when the activity is recreated.
        askLocationPermissionOnLaunch = savedInstanceState == null
        enableEdgeToEdge()
        setContent {
            MnowandroidTheme {
                // The config is loaded once per composition. A failure is logged and shows
                // ConfigurationError in place of the app.
                val config = remember {
                    runCatching { AppConfigLoader.load(assets) }
                        .onFailure { error -> Log.e("MnowConfig", "Nie można wczytać config.json", error) }
                        .getOrNull()
                }
                if (config != null) {
                    TipperApp(config)
                } else {
                    ConfigurationError()
                }
            }
        }
    }

    /**
     * The root composable. It reads the view model state plus the application's flow, calibrators
     * and settings, resolves the current screen, and renders the top bar, that screen and the
     * optional token scanner. Ref callback objects are wrapped in remember keyed on their target,
     * so the same instance is passed on each recomposition while the target is unchanged.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun TipperApp(config: AppConfig) {
        // Requires the application class to be MnowApplication; any other class makes this cast
        // throw.
        val app = application as MnowApplication
        val viewModel: OperationalViewModel = viewModel()
        val state by viewModel.uiState.collectAsState()
        val adminSettings = app.administratorSettings
        val flow = app.startupFlow
        val capabilityState by app.sensorCapabilities.state.collectAsState()
        val imuState by app.imuCalibrator.state.collectAsState()
        val sixAxisState by app.sixAxisCalibrator.state.collectAsState()
        // Kept only across recompositions: plain remember does not survive activity recreation.
        var showTokenScanner by remember { mutableStateOf(false) }
        // Najnowsza zapisana kalibracja 6D, odczytywana ponownie po zmianie wyniku kalibracji.
        val sixAxisCalibration = remember(flow.sixAxisOutcome, sixAxisState.outcome) {
            app.sixAxisStore.latest()
        }

        // Registration is required only on the production endpoint with no production token
        // configured. For example, with the production endpoint off, the value is false whatever
        // the token state.
        val registrationRequired = adminSettings.useProductionEndpoint() &&
            !state.isProductionTokenConfigured
        // Ekran wynika z etapu startu i kilku flag.
        val screen = resolveScreen(
            isLoading = state.isLoading,
            registrationRequired = registrationRequired,
            showRegistered = flow.showRegistered,
            hasSixAxisCalibration = sixAxisCalibration != null,
            sixAxisRequested = flow.sixAxisRequested,
            sixAxisOutcome = flow.sixAxisOutcome,
            isFullRecording = state.isFullRecording,
            stage = flow.stage,
            imuTestPending = flow.imuTestPending,
        )
        MarkScreenShown(screen)
        // Na czas kalibracji 6D orientacja ekranu jest zablokowana.
        val displayRotation = LocalView.current.display?.rotation ?: Surface.ROTATION_0
        // Reruns each time the resolved screen changes.
        LaunchedEffect(screen) {
            // LOCKED holds the current orientation. Every other screen returns to UNSPECIFIED.
            requestedOrientation = if (screen == AppScreen.SIX_AXIS) {
                ActivityInfo.SCREEN_ORIENTATION_LOCKED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // Kalibracja 6D startuje tylko raz po wejściu na jej ekran.
            if (screen == AppScreen.SIX_AXIS && !flow.sixAxisInProgress) {
                // Set before begin so a later run of this effect does not start a second
                // calibration. It is cleared again by finish, cancel, recalibrate and try-again.
                flow.sixAxisInProgress = true
                app.sixAxisCalibrator.begin(displayRotation)
            }
            // Every entry into RUNNING also calls afterDailyCalibration, in addition to the daily
            // calibration screen's own onFinished.
            if (screen == AppScreen.RUNNING) flow.afterDailyCalibration()
        }

        // Runs once per composition of TipperApp. It prompts only if GPS is enabled in the config
        // and fine permission is missing. The null continuation means a grant does nothing
        // further, while a denial sets the warning.
        LaunchedEffect(Unit) {
            if (askLocationPermissionOnLaunch) {
                askLocationPermissionOnLaunch = false
                if (config.gps.enabled && !hasFineLocationPermission()) {
                    launchLocationPermissionRequest(null)
                }
            }
        }

        // This effect exists only while registration is not required. Keyed on the setting's
        // value, it reruns when a recomposition reads a different value, and
        // AlwaysSendLocationLambda checks the setting again before acting.
        if (!registrationRequired) {
            val alwaysSendLocation = adminSettings.alwaysSendLocation()
            LaunchedEffect(alwaysSendLocation) {
                AlwaysSendLocationLambda(adminSettings, this@MainActivity, config, viewModel)()
            }
        }

        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                if (screen != AppScreen.REGISTER) {
                    // The GPS option is locked during full recording or when always-send is on.
                    // Recalibrate cancels the running calibrator, clears sixAxisInProgress and
                    // sets sixAxisRequested for resolveScreen.
                    TopAppBar(
                        title = { Text("TIPPER AI") },
                        actions = {
                            AdministratorSettingsControls(
                                settings = adminSettings,
                                gpsLocked = state.isFullRecording || adminSettings.alwaysSendLocation(),
                                productionRegistered = state.isProductionTokenConfigured,
                                storage = state.storage,
                                calibratedAtMs = sixAxisCalibration?.calibratedAtMs,
                                onScanNewToken = { requestCameraPermissionThen { showTokenScanner = true } },
                                onRegisterDebugToken = { viewModel.onProductionTokenConfigured() },
                                onAlwaysSendLocationChange = { enabled ->
                                    if (enabled) {
                                        // Enabling waits for permission and enabled location. If
                                        // the chain stops, for example on a denial, the flag is
                                        // never set.
                                        requestLocationPermissionThen(config) {
                                            viewModel.setAlwaysSendLocation(true)
                                        }
                                    } else {
                                        // Disabling needs no permission and applies at once.
                                        viewModel.setAlwaysSendLocation(false)
                                    }
                                },
                                onResetProduction = {
                                    viewModel.resetProduction()
                                },
                                sensorCapabilities = capabilityState,
                                onRetestSensors = remember(app.sensorCapabilities) { RetestSensorsRef(app.sensorCapabilities) },
                                onRecalibrate = {
                                    app.sixAxisCalibrator.cancel()
                                    flow.sixAxisInProgress = false
                                    flow.sixAxisRequested = true
                                },
                                onUseProductionEndpointChange = remember(viewModel) { UseProductionEndpointRef(viewModel) },
                                onClearUnsentData = remember(viewModel) { ClearUnsentDataRef(viewModel) },
                            )
                        },
                    )
                }
            },
        ) { innerPadding ->
            val modifier = Modifier.padding(innerPadding)
            // The when expression covers every AppScreen value the resolver can return; each
            // branch renders one screen with the Scaffold padding.
            when (screen) {
                AppScreen.LOADING -> Box(
                    modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.loading))
                }

                // The scanner opens only after camera permission is held or granted.
                AppScreen.REGISTER -> RegisterScreen(
                    onScan = { requestCameraPermissionThen { showTokenScanner = true } },
                    modifier = modifier,
                )

                AppScreen.REGISTERED -> RegisteredScreen(
                    onNext = { flow.showRegistered = false },
                    modifier = modifier,
                )

                // onFinish stores the calibrator's outcome in the flow and clears in-progress.
                // Cancelling is offered only when a saved calibration exists; otherwise onCancel
                // is null.
                AppScreen.SIX_AXIS -> SixAxisScreen(
                    state = sixAxisState,
                    onBack = remember(app.sixAxisCalibrator) { CalibratorBackRef(app.sixAxisCalibrator) },
                    onNext = remember(app.sixAxisCalibrator) { CalibratorNextRef(app.sixAxisCalibrator) },
                    onFinish = {
                        flow.sixAxisOutcome = app.sixAxisCalibrator.finish()
                        flow.sixAxisInProgress = false
                    },
                    onRetryStep = remember(app.sixAxisCalibrator) { CalibratorRetryStepRef(app.sixAxisCalibrator) },
                    onCancel = if (sixAxisCalibration != null) {
                        {
                            app.sixAxisCalibrator.cancel()
                            flow.sixAxisInProgress = false
                            // Clearing sixAxisRequested along with in-progress lets resolveScreen
                            // leave the calibration screen.
                            flow.sixAxisRequested = false
                        }
                    } else null,
                    modifier = modifier,
                )

                // Success is read from the stored outcome. onNext cancels the calibrator and then
                // advances the flow, passing whether the sensors still need testing. onTryAgain
                // clears the outcome and in-progress, so the screen effect can begin a new
                // calibration the next time SIX_AXIS is entered.
                AppScreen.SIX_AXIS_RESULT -> SixAxisResultScreen(
                    success = flow.sixAxisOutcome is SixAxisOutcome.Success,
                    onNext = {
                        app.sixAxisCalibrator.cancel()
                        flow.afterSixAxisSuccess(app.sensorCapabilities.needsTest())
                    },
                    onTryAgain = {
                        app.sixAxisCalibrator.cancel()
                        flow.sixAxisInProgress = false
                        flow.sixAxisOutcome = null
                    },
                    modifier = modifier,
                )

                AppScreen.IMU_TEST -> ImuTestScreen(
                    state = capabilityState,
                    onStart = remember(app.sensorCapabilities) { StartSensorProbeRef(app.sensorCapabilities) },
                    onNext = remember(flow) { AfterImuTestRef(flow) },
                    modifier = modifier,
                )

                // The step count is 3 with daily calibration enabled and 2 without. The same
                // setting is passed to afterMountTablet.
                AppScreen.MOUNT_TABLET -> MountTabletScreen(
                    stepCount = if (adminSettings.dailyCalibrationEnabled()) 3 else 2,
                    onNext = { flow.afterMountTablet(adminSettings.dailyCalibrationEnabled()) },
                    modifier = modifier,
                )

                AppScreen.DAILY_CALIBRATION -> {
                    // Po opuszczeniu ekranu kalibrator IMU przestaje próbkować.
                    DisposableEffect(Unit) {
                        // The calibrator is reset on leaving, which also cancels a calibration
                        // still running.
                        ImuCalibratorDisposer(app)
                    }
                    DailyCalibrationScreen(
                        state = imuState,
                        onCalibrate = { app.imuCalibrator.start() },
                        onFinished = { flow.afterDailyCalibration() },
                        modifier = modifier,
                    )
                }

                // Starting a session goes through the location chain. With GPS disabled in the
                // config it starts at once. On a denied permission, no session starts and the
                // warning is shown.
                AppScreen.START_SESSION -> StartSessionScreen(
                    uiState = state,
                    locationWarning = locationWarning,
                    onStartSession = {
                        requestLocationPermissionThen(config, StartSessionRef(viewModel))
                    },
                    modifier = modifier,
                )

                AppScreen.RUNNING -> {
                    // Buttons are WorkState entries filtered by app.currentConfig().buttons, not
                    // by the config parameter. They are recomputed on each recomposition.
                    val visibleButtons = WorkState.entries
                        .filter { it.isVisible(app.currentConfig().buttons) }
                    // Each work state is recorded by its enum name, together with the current
                    // config.
                    RunningScreen(
                        uiState = state,
                        visibleStates = visibleButtons,
                        locationWarning = locationWarning,
                        onRecordWorkState = { button ->
                            viewModel.recordWorkState(button.name, app.currentConfig())
                        },
                        onEndSession = remember(viewModel) { EndSessionRef(viewModel) },
                        modifier = modifier,
                    )
                }
            }
        }

        // onScanned returns null after a successful save, or an error text otherwise. Parse
        // failures are prefixed "Parser URI: " and save failures "Zapis rejestracji: ", each with
        // the last failure reason or a fallback.
        if (showTokenScanner) {
            QrTokenScannerDialog(
                onDismiss = { showTokenScanner = false },
                onScanned = { raw ->
                    val registration = DeviceRegistrationQr.parse(raw)
                        ?: return@QrTokenScannerDialog "Parser URI: " +
                            (DeviceRegistrationQr.lastFailureReason ?: "nieznany powód")
                    if (adminSettings.saveProductionRegistration(registration)) {
                        // The REGISTERED screen is shown only when registration was required at
                        // that moment. Scanning a new token from the settings menu while already
                        // registered skips it.
                        if (registrationRequired) flow.showRegistered = true
                        viewModel.onProductionTokenConfigured()
                        null
                    } else {
                        "Zapis rejestracji: " + (adminSettings.lastSaveFailureReason ?: "nieznany powód")
                    }
                },
            )
        }
    }

    /**
     * Called by AlwaysSendLocationLambda as well as by this activity. The warning is cleared
     * first. With GPS disabled in the config, the continuation runs immediately. With fine
     * permission held, the chain goes on to the location-enabled check. Otherwise permission is
     * requested. The continuation runs at most once, and it is dropped on a denial or whenever the
     * system settings screen is opened.
     */
    fun requestLocationPermissionThen(config: AppConfig, continuation: () -> Unit) {
        locationWarning = null
        if (!config.gps.enabled) {
            continuation()
            return
        }
        if (hasFineLocationPermission()) {
            ensureLocationEnabledThen(continuation)
            return
        }
        launchLocationPermissionRequest(continuation)
    }

    /**
     * A null continuation keeps any already stored. When a dialog is already pending, a new
     * non-null continuation replaces the stored one, and only the newest one runs on the single
     * result.
     */
    private fun launchLocationPermissionRequest(continuation: (() -> Unit)?) {
        continuation?.let { afterLocationPermission = it }
        if (locationPermissionRequestPending) return
        locationPermissionRequestPending = true
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
        )
    }

    /**
     * If location is on, the continuation runs now. Without Play services, the system settings
     * screen opens and the continuation is dropped. Otherwise Play services checks the settings
     * asynchronously: success runs the continuation, a resolvable failure shows the settings
     * dialog through locationSettingsLauncher, and any other failure falls back to the settings
     * screen.
     */
    private fun ensureLocationEnabledThen(continuation: () -> Unit) {
        if (isLocationEnabled()) {
            locationWarning = null
            continuation()
            return
        }
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) !=
            ConnectionResult.SUCCESS
        ) {
            openLocationSettings()
            return
        }
        // High accuracy at LOCATION_SETTINGS_INTERVAL_MS (1,000 ms) is the requirement the
        // settings check tests against; this interval is used only here.
        val request = LocationSettingsRequest.Builder()
            .addLocationRequest(
                com.google.android.gms.location.LocationRequest.Builder(
                    com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY,
                    LOCATION_SETTINGS_INTERVAL_MS,
                ).build(),
            )
            .setAlwaysShow(true)
            .build()
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(request)
            .addOnSuccessListener {
                locationWarning = null
                continuation()
            }
            .addOnFailureListener { exception ->
                val resolvable = exception as? ResolvableApiException
                if (resolvable != null) {
                    // Stored before launching, so the result callback can find it.
                    afterLocationEnabled = continuation
                    locationSettingsLauncher.launch(
                        IntentSenderRequest.Builder(resolvable.resolution).build(),
                    )
                } else {
                    Log.w(TAG, "Nie można wyświetlić okna włączenia lokalizacji", exception)
                    openLocationSettings()
                }
            }
    }

    /**
     * The warning is set because no continuation is kept on this path, so the user has to retry
     * after enabling location. runCatching covers devices with no activity for this intent.
     */
    private fun openLocationSettings() {
        locationWarning = R.string.location_disabled
        runCatching {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }.onFailure { exception ->
            Log.w(TAG, "Brak ekranu ustawień lokalizacji", exception)
        }
    }

    private fun isLocationEnabled(): Boolean =
        LocationManagerCompat.isLocationEnabled(
            getSystemService(LocationManager::class.java),
        )

    /**
     * Only fine location counts as granted; coarse alone returns false.
     */
    private fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * If permission is already granted, the continuation runs now. Otherwise it is stored and the
     * dialog is launched; a second call before the result replaces the stored continuation.
     */
    private fun requestCameraPermissionThen(continuation: () -> Unit) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            continuation()
            return
        }
        scanTokenAfterCameraPermission = continuation
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    private companion object {
        const val TAG = "MnowMainActivity"
        const val LOCATION_SETTINGS_INTERVAL_MS = 1_000L
    }
}

/**
 * Shown in place of the app when config.json cannot be loaded: two centred messages with 24 dp
 * padding.
 */
@Composable
fun ConfigurationError(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.configuration_error))
        Text(stringResource(R.string.configuration_error_contact_admin))
    }
}

@Preview(showBackground = true)
@Composable
private fun ConfigurationErrorPreview() {
    MnowandroidTheme { ConfigurationError() }
}
