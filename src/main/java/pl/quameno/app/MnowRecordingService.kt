/*
 * Runs one recording session at a time as a foreground service, driven entirely by intents that
 * the companion helpers build. Each intent's work, and onTaskRemoved's, is posted to one
 * single-thread executor, so those requests run in arrival order. Starting a session builds an
 * uploader and a segment writer, then a GPS collector, and in full mode the motion and orientation
 * collectors; all of them offer samples to that writer. The writer's finished segments trigger an
 * upload request plus scheduled upload work. A later start for the same session only switches
 * sensors on or off, while stopping detaches every field first and then shuts the components down.
 */
package pl.quameno.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.Executors

import pl.quameno.app.calibration.SixAxisCalibration
import pl.quameno.app.config.AppConfig
import pl.quameno.app.network.PendingSegmentUploadScheduler
import pl.quameno.app.network.SegmentUploader
import pl.quameno.app.recording.CalibrationRecord
import pl.quameno.app.recording.GpsCollector
import pl.quameno.app.recording.OrientationCollector
import pl.quameno.app.recording.SegmentWriter
import pl.quameno.app.recording.SensorCollector
import pl.quameno.app.recording.StateEvent
import pl.quameno.app.time.SessionTimeReference
import pl.quameno.app.time.SessionTimeRegistry

class MnowRecordingService : Service() {
    /**
     * Id of the session being recorded, or null when idle; start, state and stop requests compare
     * their session id against it.
     */
    private var activeSessionId: String? = null
    /**
     * Non-null exactly while motion sensors run; startSensors uses it to avoid a second collector.
     */
    private var collector: SensorCollector? = null
    private var orientationCollector: OrientationCollector? = null
    private var gpsCollector: GpsCollector? = null
    /**
     * Sink for every sample and state event of the session; startSensors and
     * enqueueUnassignedStateEvents do nothing while it is null.
     */
    private var writer: SegmentWriter? = null
    private var uploader: SegmentUploader? = null
    private var recordingMode: RecordingMode? = null

    /** Six-axis correction for the active recording session, or `null` if none is stored. */
    @Volatile
    private var sessionCorrection: SixAxisCalibration? = null
    /**
     * Serializes start, restart, state and stop requests so that, for example, a stop queued after
     * a start runs only once that start has finished.
     */
    private val recordingExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before startRecording posts a notification on CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a session id the request is dropped and no work is queued.
        val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID) ?: return START_NOT_STICKY
        // Actions not listed here fall through and only return START_NOT_STICKY.
        when (intent.action) {
            ACTION_START_LOCATION -> {
                recordingExecutor.execute { startRecording(sessionId, RecordingMode.LOCATION_ONLY) }
            }
            ACTION_START_FULL -> {
                recordingExecutor.execute { startRecording(sessionId, RecordingMode.FULL) }
            }
            // A restart for the active session tears everything down without end of session and
            // rebuilds it with fresh config, writer and uploader. For any other id, stopRecording
            // returns false, but startRecording still replaces the active session.
            ACTION_RESTART -> recordingExecutor.execute {
                stopRecording(sessionId)
                val mode = if (intent.getBooleanExtra(EXTRA_FULL_RECORDING, false)) {
                    RecordingMode.FULL
                } else {
                    RecordingMode.LOCATION_ONLY
                }
                startRecording(sessionId, mode)
            }
            // Re-offers the session's unassigned work events to the current writer; ignored unless
            // that session is active.
            ACTION_RECORD_STATE -> recordingExecutor.execute {
                enqueueUnassignedStateEvents(sessionId)
            }
            ACTION_STOP -> {
                // The end-of-session flag becomes completeSegment, the writer stop's endOfSession.
                val completeSegment = intent.getBooleanExtra(EXTRA_END_OF_SESSION, false)
                recordingExecutor.execute {
                    // The service stops itself only when the stop matched the active session and
                    // no later request has arrived. A stop for any other session leaves the
                    // current recording running.
                    if (stopRecording(sessionId, completeSegment)) {
                        stopSelf(startId)
                    }
                }
            }
        }
        // If the process is killed, the system does not recreate the service to redeliver these
        // intents.
        return START_NOT_STICKY
    }

    /**
     * Binding is refused; the service is controlled only through intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Runs on the calling thread rather than the executor and, with no expected id, tears down
        // whatever session is active, without end of session.
        stopRecording()
        // Queued tasks may still run, but the executor takes no new ones after this.
        recordingExecutor.shutdown()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Ends the whole session when the app's task is removed, not just the recording.
        recordingExecutor.execute {
            val sessionId = activeSessionId ?: return@execute
            // The end time maps the current elapsed-realtime clock through the session's time
            // reference, falling back to the wall clock when none is registered. It is taken
            // before the components are stopped.
            val endedAtMs = SessionTimeRegistry.get(sessionId)?.utcAt(SystemClock.elapsedRealtimeNanos())
                ?: System.currentTimeMillis()
            // completeSegment = true makes the writer stop with endOfSession, before the session
            // store records the end.
            stopRecording(sessionId, completeSegment = true)
            (application as MnowApplication).sessionStore.endSession(sessionId, endedAtMs)
            SessionTimeRegistry.forget(sessionId)
            stopSelf()
        }
    }

    /**
     * For the already active session only the sensors and notification change; GPS, writer and
     * uploader keep running. Example: session S in LOCATION_ONLY receives startFull(S), so
     * startSensors(S) attaches collectors to the existing writer and the notification switches to
     * the sensor text.
     */
    private fun startRecording(sessionId: String, requestedMode: RecordingMode) {
        if (activeSessionId == sessionId) {
            when (requestedMode) {
                RecordingMode.LOCATION_ONLY -> stopSensors()
                RecordingMode.FULL -> startSensors(sessionId)
            }
            recordingMode = requestedMode
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(requestedMode))
            return
        }
        // A different active session is stopped without end of session before the new one begins.
        if (activeSessionId != null) stopRecording()
        // A foreground start must reach startForeground even when the checks below stop the
        // service.
        startForeground(NOTIFICATION_ID, notification(requestedMode))

        // checkNotNull's lambda is inline, so its return leaves startRecording. Without a time
        // reference nothing is recorded and the service stops itself.
        val timeReference = checkNotNull(SessionTimeRegistry.get(sessionId)) {
            Log.e(TAG, "Brak zweryfikowanego punktu czasu dla sesji $sessionId")
            stopSelf()
            return
        }
        // Any exception while loading the config stops the service; the return inside getOrElse is
        // non-local because getOrElse is inline.
        val config = runCatching { (application as MnowApplication).currentConfig() }
            .getOrElse {
                Log.e(TAG, "Nie można uruchomić rejestracji bez config.json", it)
                stopSelf()
                return
            }
        // The correction is read once per session start and reused by startSensors and by the
        // calibration record list.
        sessionCorrection = (application as MnowApplication).sixAxisStore.latest()

        val segmentStore = (application as MnowApplication).segmentStore
        // A lambda, so the list is rebuilt each time the writer invokes it, from the
        // sessionCorrection and daily calibration current at that moment. Missing entries are
        // dropped by listOfNotNull.
        val calibrationRecords = {
            listOfNotNull(
                sessionCorrection?.let { CalibrationRecord.sixAxis(it, appliedToSensorStream = true) },
                (application as MnowApplication).dailyCalibrationHistory.latest()?.let(CalibrationRecord::daily)
            )
        }
        // Built before the writer because the writer's onSegmentReady calls requestUpload on it.
        // The production token is read anew on each invocation of its lambda.
        val sessionUploader = SegmentUploader(
            context = this,
            config = config,
            segmentStore = segmentStore,
            productionToken = {
                (application as MnowApplication).administratorSettings.productionToken()
            },
            onAcknowledged = { segmentId ->
                (application as MnowApplication).sessionStore.markWorkEventsAcknowledged(segmentId)
            }
        )
        sessionUploader.start()
        // onSegmentReady both nudges the live uploader and enqueues scheduled upload work.
        val sessionWriter = SegmentWriter(
            context = this,
            config = config,
            sessionId = sessionId,
            segmentStore = segmentStore,
            onSegmentReady = {
                sessionUploader.requestUpload()
                PendingSegmentUploadScheduler.enqueue(this)
            },
            onStateEventsFinalized = { segmentId, eventIds ->
                (application as MnowApplication).sessionStore.assignWorkEventsToSegment(segmentId, eventIds)
            },
            calibrationRecords = calibrationRecords
        )
        sessionWriter.start()
        // Fields are assigned only after uploader and writer have started;
        // enqueueUnassignedStateEvents below needs activeSessionId and writer set.
        uploader = sessionUploader
        writer = sessionWriter
        activeSessionId = sessionId
        recordingMode = requestedMode
        // Hands the writer the events recorded for this session before it existed.
        enqueueUnassignedStateEvents(sessionId)
        // GPS runs in both modes; motion and orientation sensors only in FULL.
        startGps(sessionId, config, timeReference, sessionWriter)
        if (requestedMode == RecordingMode.FULL) {
            startSensors(sessionId)
        }
    }

    private fun startGps(
        sessionId: String,
        config: AppConfig,
        timeReference: SessionTimeReference,
        sessionWriter: SegmentWriter
    ) {
        // Skipped when GPS is disabled in config or a collector is already running.
        if (!config.gps.enabled || gpsCollector != null) return

        // Without fine-location permission the session still records through the writer and
        // uploader, but with no GPS samples.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Brak zgody na dokładną lokalizację; GPS nie będzie rejestrowany")
            return
        }
        val gps = GpsCollector(
            context = this,
            config = config,
            timeReference = timeReference,
            onSample = { sample -> sessionWriter.offer(sample) }
        )
        gps.start()
        gpsCollector = gps
    }

    /**
     * Called from startRecording and on a same-session switch to FULL. Unlike startRecording,
     * every failed check here returns quietly and leaves the service running.
     */
    private fun startSensors(sessionId: String) {
        if (collector != null) return

        val timeReference = SessionTimeRegistry.get(sessionId) ?: return
        val config = runCatching { (application as MnowApplication).currentConfig() }.getOrElse {
            Log.e(TAG, "Nie można uruchomić sensorów bez config.json", it)
            return
        }
        // A null writer means no session is active.
        val sessionWriter = writer ?: return
        // Fall back to the latest stored six-axis correction.
        if (sessionCorrection == null) {
            sessionCorrection = (application as MnowApplication).sixAxisStore.latest()
        }
        // The collector keeps the correction it is given here; later reassignments of
        // sessionCorrection do not reach it.
        val sensorCollector = SensorCollector(
            context = this,
            config = config,
            timeReference = timeReference,
            correction = sessionCorrection,
            onSample = { sample -> sessionWriter.offer(sample) }
        )
        sensorCollector.start()
        collector = sensorCollector
        // Orientation samples go to the same writer as motion and GPS samples.
        orientationCollector = OrientationCollector(
            context = this,
            config = config,
            timeReference = timeReference,
            onSample = { sample -> sessionWriter.offer(sample) }
        ).apply { start() }
    }

    /**
     * Leaves GPS, writer, uploader and sessionCorrection in place, so a later switch back to FULL
     * reuses them.
     */
    private fun stopSensors() {
        collector?.stop()
        collector = null
        orientationCollector?.stop()
        orientationCollector = null
    }

    private fun enqueueUnassignedStateEvents(sessionId: String) {
        // Requests for a session other than the active one are ignored.
        if (activeSessionId != sessionId) return

        val sessionWriter = writer ?: return
        (application as MnowApplication).sessionStore.unassignedWorkEvents(sessionId).forEach { pending ->
            val state = WorkState.fromName(pending.state) ?: return@forEach
            sessionWriter.offer(
                StateEvent(
                    eventId = pending.eventId,
                    wallClockMs = pending.occurredAtMs,
                    state = state,
                    stateChangeCounter = pending.stateChangeCounter
                )
            )
        }
    }

    /**
     * With a null expectedSessionId the stop is unconditional. Otherwise it returns false when the
     * ids differ, including when nothing is active. Example: S1 is active and stop(S2) arrives, so
     * it logs, changes nothing and returns false, and ACTION_STOP does not call stopSelf.
     */
    private fun stopRecording(
        expectedSessionId: String? = null,
        completeSegment: Boolean = false
    ): Boolean {
        if (expectedSessionId != null && activeSessionId != expectedSessionId) {
            Log.w(TAG, "Ignoruję zatrzymanie nieaktywnej sesji")
            return false
        }
        // Every field is captured and cleared before any component is stopped, so the service
        // already reads as idle while they shut down.
        val activeCollector = collector
        val activeOrientation = orientationCollector
        val activeWriter = writer
        val activeGps = gpsCollector
        val activeUploader = uploader
        collector = null
        orientationCollector = null
        writer = null
        gpsCollector = null
        uploader = null
        activeSessionId = null
        recordingMode = null
        sessionCorrection = null
        // The foreground notification is removed before the components finish stopping.
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Producers stop before the writer they feed, and the writer before the uploader.
        activeCollector?.stop()
        activeOrientation?.stop()
        activeGps?.stop()
        activeWriter?.stop(endOfSession = completeSegment)
        activeUploader?.stop()
        // Upload work is scheduled only if something was running; an unconditional stop with
        // nothing active returns true without scheduling.
        if (
            activeCollector != null ||
            activeOrientation != null ||
            activeGps != null ||
            activeWriter != null ||
            activeUploader != null
        ) {
            PendingSegmentUploadScheduler.enqueue(applicationContext)
        }
        return true
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW posts the recording notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "QuameNo recording",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Ongoing notification whose text depends on the mode; it is posted by startForeground and
     * re-posted by notify on a same-session mode switch.
     */
    private fun notification(mode: RecordingMode): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("QuameNo")
            .setContentText(
                if (mode == RecordingMode.LOCATION_ONLY) {
                    "Sending location data"
                } else {
                    "Recording GPS and sensor data"
                }
            )
            .setOngoing(true)
            .build()

    companion object {
        private const val TAG = "MnowRecordingService"
        private const val ACTION_START_LOCATION = "pl.quameno.app.action.START_LOCATION_RECORDING"
        private const val ACTION_START_FULL = "pl.quameno.app.action.START_FULL_RECORDING"
        private const val ACTION_RESTART = "pl.quameno.app.action.RESTART_RECORDING"
        private const val ACTION_RECORD_STATE = "pl.quameno.app.action.RECORD_STATE"
        private const val ACTION_STOP = "pl.quameno.app.action.STOP_RECORDING"
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_END_OF_SESSION = "end_of_session"
        private const val EXTRA_FULL_RECORDING = "full_recording"
        // Shared by startForeground and notify, so the mode update replaces the foreground
        // notification instead of adding one.
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "mnow-recording"

        // Uses startForegroundService, which is why startRecording calls startForeground before
        // any check that may stop the service.
        fun startLocation(context: Context, sessionId: String): Boolean =
            start(context, sessionId, ACTION_START_LOCATION)

        fun startFull(context: Context, sessionId: String): Boolean =
            start(context, sessionId, ACTION_START_FULL)

        // Returns false when startForegroundService throws for any reason, after logging the
        // exception.
        fun restart(context: Context, sessionId: String, fullRecording: Boolean): Boolean = runCatching {
            context.startForegroundService(
                Intent(context, MnowRecordingService::class.java)
                    .setAction(ACTION_RESTART)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
                    .putExtra(EXTRA_FULL_RECORDING, fullRecording)
            )
        }.fold(
            onSuccess = { true },
            onFailure = {
                Log.e(TAG, "Nie można przełączyć celu uploadu", it)
                false
            }
        )

        // Plain startService, since stopping needs no foreground start; endOfSession defaults to
        // false.
        fun stop(context: Context, sessionId: String, endOfSession: Boolean = false): Boolean =
            runCatching {
                context.startService(
                    Intent(context, MnowRecordingService::class.java)
                        .setAction(ACTION_STOP)
                        .putExtra(EXTRA_SESSION_ID, sessionId)
                        .putExtra(EXTRA_END_OF_SESSION, endOfSession)
                )
            }.fold(
                onSuccess = { true },
                onFailure = {
                    Log.e(TAG, "Nie można zatrzymać usługi rejestracji", it)
                    false
                }
            )

        // Asks the service to pass newly stored work events to the active writer; it returns false
        // only if startService throws.
        fun recordWorkState(context: Context, sessionId: String): Boolean = runCatching {
            context.startService(
                Intent(context, MnowRecordingService::class.java)
                    .setAction(ACTION_RECORD_STATE)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
            )
        }.fold(
            onSuccess = { true },
            onFailure = {
                Log.e(TAG, "Nie można przekazać zmiany stanu do segmentu", it)
                false
            }
        )

        // Shared by startLocation and startFull; only the action differs.
        private fun start(context: Context, sessionId: String, action: String): Boolean = runCatching {
            context.startForegroundService(
                Intent(context, MnowRecordingService::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
            )
        }.fold(
            onSuccess = { true },
            onFailure = {
                Log.e(TAG, "Nie można wystartować usługi rejestracji", it)
                false
            }
        )
    }
}
