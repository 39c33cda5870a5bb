/*
 * Holds the operational screen's state and carries out session actions for it. Each public action
 * launches on the IO dispatcher and runs under one mutex, so session-store, recording-service and
 * settings changes happen one at a time. Control funnels through reload, currentSession and
 * createCurrentSession, which obtain or create a session with an NTS-verified time authority kept
 * in SessionTimeRegistry under the session id. A session without such an authority is ended rather
 * than resumed. publish replaces the whole UI state, keeping only storage figures, which a loop
 * started in init refreshes every five seconds.
 */
package pl.quameno.app

import android.app.Application
import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.quameno.app.config.AppConfig
import pl.quameno.app.network.PendingSegmentUploadScheduler
import pl.quameno.app.storage.ActiveSession
import pl.quameno.app.storage.latestWorkState
import pl.quameno.app.storage.pendingSegmentBytes
import pl.quameno.app.storage.recoverAfterCrash
import pl.quameno.app.storage.StateChangeCounterOverflowException
import pl.quameno.app.time.NtsTimeSynchronizer
import pl.quameno.app.time.SessionTimeRegistry

class OperationalViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the manifest's application class is
     * MnowApplication.
     */
    private val app = application as MnowApplication
    private val sessionStore = app.sessionStore
    /**
     * Serialises every action that touches the session store, the recording service or
     * administrator settings, so two taps cannot interleave their steps.
     */
    private val operationMutex = Mutex()
    /**
     * Keeps the id and start time of the session being fully recorded, so the shown start time
     * survives recreation of this view model.
     */
    private val sessionUiPreferences = application.getSharedPreferences(SESSION_UI_PREFERENCES, Context.MODE_PRIVATE)
    private val _uiState = MutableStateFlow(
        OperationalUiState(
            isProductionTokenConfigured = app.administratorSettings.hasProductionRegistration()
        )
    )

    val uiState: StateFlow<OperationalUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // Recovery runs under the mutex before the first reload, so any action launched
            // meanwhile waits until recovered segments and the session state are consistent.
            operationMutex.withLock {
                app.segmentStore.recoverAfterCrash(File(app.filesDir, "sensor-segments"))
                reload()
            }
            refreshStorageUsage()
            // The loop stops when viewModelScope is cancelled, since delay is cancellable.
            while (isActive) {
                delay(STORAGE_REFRESH_INTERVAL_MS)
                refreshStorageUsage()
            }
        }
    }

    fun startSession() = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            // Invalid configuration aborts the start; reload still publishes, so the screen leaves
            // its initial state.
            runCatching { app.currentConfig() }.onFailure {
                Log.e(TAG, "Nie można rozpocząć sesji: konfiguracja aplikacji jest nieprawidłowa")
                reload()
                return@launch
            }
            // This may create a new session through NTS sync; null means sync failed and the UI
            // already shows timeSyncFailed.
            val session = currentSession() ?: return@launch
            // startFullRecording is only called when the session is not already full, so a
            // repeated start skips straight to the service.
            if (!session.isFullRecording && !sessionStore.startFullRecording(session.id)) {
                reload()
                return@launch
            }
            if (!MnowRecordingService.startFull(app, session.id)) {
                reload()
                return@launch
            }
            // The start time is written only for a new session id, so calling startSession again
            // for the same session keeps the first timestamp.
            if (sessionUiPreferences.getString(RECORDING_SESSION_ID_KEY, null) != session.id) {
                sessionUiPreferences.edit()
                    .putString(RECORDING_SESSION_ID_KEY, session.id)
                    .putLong(RECORDING_STARTED_AT_KEY, System.currentTimeMillis())
                    .apply()
            }
            // The session was read before the switch, so the copy sets the flag the store now
            // holds.
            publish(session.copy(isFullRecording = true))
        }
    }

    fun recordWorkState(stateName: String, config: AppConfig) = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            val session = _uiState.value.activeSession ?: sessionStore.activeSession() ?: return@launch
            // Only full recording accepts work states, and tapping the state already selected,
            // e.g. choosing the current state twice, does nothing.
            if (!session.isFullRecording || _uiState.value.selectedStateName == stateName) return@launch
            // One monotonic reading feeds both the UTC conversion and the stored elapsed value, so
            // both describe the same instant.
            val workStateObservation = SystemClock.elapsedRealtimeNanos()
            val authority = SessionTimeRegistry.get(session.id)
            // Without an authority no verified UTC can be produced, so the session is stopped and
            // ended rather than recording an unverified time.
            if (authority == null) {
                Log.e(TAG, "Brak zweryfikowanego czasu dla aktywnej sesji; kończę ją")
                MnowRecordingService.stop(app, session.id, true)
                sessionStore.endSession(session.id)
                SessionTimeRegistry.forget(session.id)
                reload()
                return@launch
            }
            val persisted = try {
                sessionStore.recordWorkState(
                    session.id,
                    stateName,
                    config.deviceId,
                    authority.utcAt(workStateObservation),
                    workStateObservation,
                )
            } catch (error: StateChangeCounterOverflowException) {
                // A full state-change counter ends the session the same way as a missing time
                // authority.
                Log.e(TAG, "Licznik zmian stanu osiągnął limit u32; kończę sesję", error)
                MnowRecordingService.stop(app, session.id, true)
                sessionStore.endSession(session.id)
                SessionTimeRegistry.forget(session.id)
                reload()
                return@launch
            }
            // A false result means nothing was stored, so reload resyncs the UI with the store
            // instead of showing the new state.
            if (persisted) {
                MnowRecordingService.recordWorkState(app, session.id)
                publish(session)
            } else reload()
        }
    }

    fun clearUnsentData() = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            val activeSession = sessionStore.activeSession()
            // Deletion is refused while data is still being collected, either by full recording or
            // by always-on location.
            if (activeSession?.isFullRecording == true || app.administratorSettings.alwaysSendLocation()) {
                Log.w(TAG, "Nie można usuwać niewysłanych danych podczas aktywnego zbierania danych")
                return@launch
            }
            // Scheduled uploads are cancelled before the segments and events are deleted.
            PendingSegmentUploadScheduler.cancel(app)
            val segmentsCleared = app.segmentStore.clearUnsentSegments()
            val workEventsCleared = sessionStore.clearUnsentWorkEvents()
            Log.i(TAG, "Usunięto niewysłane dane: segmenty=$segmentsCleared, zdarzenia=$workEventsCleared")
            // Refreshes immediately so the counts drop without waiting for the next five-second
            // tick.
            refreshStorageUsage()
        }
    }

    fun onProductionTokenConfigured() = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            _uiState.update { it.copy(isProductionTokenConfigured = true) }
            reload()
        }
    }

    /**
     * Clears the stored production registration and reloads, so the app asks to register again.
     * As in setUseProductionEndpoint, production without a registration stops collection.
     */
    fun resetProduction() = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            app.administratorSettings.clearProductionRegistration()
            val session = sessionStore.activeSession()
            // The stop applies only when the production endpoint is in use, since only then is a
            // registration required for collection.
            if (session != null && app.administratorSettings.useProductionEndpoint()) {
                MnowRecordingService.stop(app, session.id)
            }
            reload()
        }
    }

    fun setUseProductionEndpoint(enabled: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            app.administratorSettings.setUseProductionEndpoint(enabled)
            val session = sessionStore.activeSession()
            // Switching to production without a registration stops collection and flags the
            // missing token; no session is published here.
            if (enabled && !app.administratorSettings.hasProductionRegistration()) {
                if (session != null) MnowRecordingService.stop(app, session.id)
                _uiState.update { it.copy(isProductionTokenConfigured = false) }
            } else {
                // A running service is restarted so it uses the new endpoint; otherwise only the
                // upload of pending segments is scheduled.
                if (session != null && (session.isFullRecording || app.administratorSettings.alwaysSendLocation())) {
                    MnowRecordingService.restart(app, session.id, session.isFullRecording)
                } else {
                    PendingSegmentUploadScheduler.enqueue(app)
                }
            }
        }
    }

    fun setAlwaysSendLocation(enabled: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            app.administratorSettings.setAlwaysSendLocation(enabled)
            val session = currentSession() ?: return@launch
            // Disabling stops the service only when no full recording is running, because full
            // recording still needs it.
            if (enabled) MnowRecordingService.startLocation(app, session.id)
            else if (!session.isFullRecording) MnowRecordingService.stop(app, session.id)
            publish(session)
        }
    }

    fun endSession() = viewModelScope.launch(Dispatchers.IO) {
        operationMutex.withLock {
            val session = sessionStore.activeSession() ?: return@launch
            val authority = SessionTimeRegistry.get(session.id)
            // The end time comes from the verified clock when an authority exists, else from the
            // device wall clock.
            val sessionFinishedAtUtcMs = authority?.utcAt(SystemClock.elapsedRealtimeNanos())
                ?: System.currentTimeMillis()
            MnowRecordingService.stop(app, session.id, true)
            sessionStore.endSession(session.id, sessionFinishedAtUtcMs)
            SessionTimeRegistry.forget(session.id)
            // Ending one session immediately starts the next; if NTS sync fails,
            // createCurrentSession has already set timeSyncFailed.
            val nextSession = createCurrentSession() ?: return@launch
            if (app.administratorSettings.alwaysSendLocation()) MnowRecordingService.startLocation(app, nextSession.id)
            else PendingSegmentUploadScheduler.enqueue(app)
            publish(nextSession)
        }
    }

    private fun reload() {
        // Production without a registration publishes no session and starts no service.
        if (app.administratorSettings.useProductionEndpoint() && !app.administratorSettings.hasProductionRegistration()) {
            publish(null)
            return
        }
        val session = currentSession()
        if (session == null) {
            publish(null)
            return
        }
        // Brings the service in line with the stored mode: full recording, location only, or just
        // scheduling uploads.
        if (session.isFullRecording) MnowRecordingService.startFull(app, session.id)
        else if (app.administratorSettings.alwaysSendLocation()) MnowRecordingService.startLocation(app, session.id)
        else PendingSegmentUploadScheduler.enqueue(app)
        publish(session)
    }

    private fun currentSession(): ActiveSession? {
        val activeSession = sessionStore.activeSession()
        // An active session is reused only while its time authority is registered; otherwise it is
        // ended and a fresh session is created with a new sync.
        if (activeSession != null && SessionTimeRegistry.get(activeSession.id) != null) return activeSession
        if (activeSession != null) {
            Log.w(TAG, "Nie wznawiam sesji bez zweryfikowanego punktu czasu")
            sessionStore.endSession(activeSession.id)
        }
        return createCurrentSession()
    }

    private fun createCurrentSession(): ActiveSession? {
        // isSynchronizingTime stays true until the sync either fails here or a later publish replaces
        // the whole state.
        _uiState.update { it.copy(isSynchronizingTime = true, timeSyncFailed = false) }
        // The sync runs on the calling IO thread; on failure the flags are updated and no session
        // is started.
        val authority = NtsTimeSynchronizer().synchronizeAtSessionStart().getOrElse { error ->
            Log.e(TAG, "Nie można zweryfikować czasu NTS", error)
            _uiState.update { it.copy(isSynchronizingTime = false, timeSyncFailed = true) }
            return null
        }
        // The session is anchored to the verified UTC time and the matching elapsed-realtime
        // reading, the pair utcAt later uses to convert timestamps.
        val session = sessionStore.startSession(
            authority.utcAtAnchorMs,
            authority.anchorElapsedRealtimeNs,
        )
        SessionTimeRegistry.remember(session.id, authority)
        Log.i(TAG, "Czas bieżącej sesji zweryfikowany przez ${authority.source.host}; RTT=${authority.roundTripMs} ms")
        return session
    }

    private fun refreshStorageUsage() {
        // Without a valid configuration the previous storage state is left unchanged.
        val storage = runCatching { app.currentConfig().storage }.getOrNull() ?: return
        val usedBytes = app.segmentStore.pendingSegmentBytes()
        val pendingSegments = app.segmentStore.pendingSegmentCount()
        val problemSegments = app.segmentStore.problemSegmentCount()
        val availableBytes = StatFs(app.filesDir.absolutePath).availableBytes
        _uiState.update {
            it.copy(
                storage = StorageUiState(
                    usedFraction = (usedBytes.toDouble() / storage.maxSensorStorageBytes).toFloat().coerceIn(0f, 1f),
                    deviceFreeBytes = availableBytes,
                    canRecord = usedBytes < storage.maxSensorStorageBytes && availableBytes >= storage.reserveFreeSpaceBytes,
                    pendingSegments = pendingSegments,
                    problemSegments = problemSegments,
                )
            )
        }
    }

    private fun publish(session: ActiveSession?) {
        // Every field not listed, including the time-sync flags, returns to its constructor
        // default; only storage is carried over.
        _uiState.value = OperationalUiState(
            activeSession = session,
            selectedStateName = if (session?.isFullRecording == true) sessionStore.latestWorkState(session.id) else null,
            storage = _uiState.value.storage,
            isLoading = false,
            isFullRecording = session?.isFullRecording == true,
            isProductionTokenConfigured = app.administratorSettings.hasProductionRegistration(),
            recordingStartedAtMs = session?.takeIf { it.isFullRecording }?.let(::recordingStartedAtMs),
        )
    }

    /**
     * The stored start time is used only when it belongs to this session; e.g. after a new session
     * starts, the old stored id no longer matches and the session's own start is shown.
     */
    private fun recordingStartedAtMs(session: ActiveSession): Long =
        if (sessionUiPreferences.getString(RECORDING_SESSION_ID_KEY, null) == session.id)
            sessionUiPreferences.getLong(RECORDING_STARTED_AT_KEY, session.startedAtMs)
        else session.startedAtMs

    private companion object {
        const val TAG = "OperationalViewModel"
        const val SESSION_UI_PREFERENCES = "session_ui"
        const val RECORDING_SESSION_ID_KEY = "recording_session_id"
        const val RECORDING_STARTED_AT_KEY = "recording_started_at_ms"
        const val STORAGE_REFRESH_INTERVAL_MS = 5_000L
    }
}
