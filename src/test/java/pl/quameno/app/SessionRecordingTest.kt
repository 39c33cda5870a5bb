/*
 * Robolectric tests for session recording. Some go through the screens (start, work states, end,
 * the always-send-location setting); others call MnowRecordingService and the collectors directly.
 * setUp turns daily calibration off, so mounting leads straight to the session start, and readies
 * free space, location and three sensors. Started services do not run by themselves, so waits call
 * AppHost.runStartedServices or AppHost.idle on each poll. Segments are checked through
 * RecordingTestKit's sealed rows and bytes, and the session's verified time reference turns
 * elapsed nanoseconds into the UTC each sample is expected to carry.
 */
package pl.quameno.app

import android.app.Notification
import android.app.NotificationManager
import android.hardware.Sensor
import android.location.Location
import android.os.SystemClock
import androidx.compose.ui.test.*
import java.security.MessageDigest
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pl.quameno.app.AppTestKit.app
import pl.quameno.app.AppTestKit.awaitText
import pl.quameno.app.AppTestKit.openSettings
import pl.quameno.app.RecordingTestKit.location
import pl.quameno.app.RecordingTestKit.query
import pl.quameno.app.RecordingTestKit.sealed
import pl.quameno.app.RecordingTestKit.sense
import pl.quameno.app.RecordingTestKit.sensors
import pl.quameno.app.host.AppHost
import pl.quameno.app.network.waitFor
import pl.quameno.app.recording.GpsCollector
import pl.quameno.app.recording.OrientationCollector
import pl.quameno.app.time.*

/** J7-J10 and J15, with J16's notification in both modes: recording as the screens and the service run it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SessionRecordingTest {
    @get:Rule val compose = AppTestKit.composeRule()
    // Every notification posted so far. The recording service's foreground notification appears
    // here.
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    // Fixed coordinates; the segment test expects the latitude as 522_297_000, which is 52.2297 ×
    // 10^7. elapsedNs ties the fix to the same clock as the sensor timestamps.
    private fun fix(elapsedNs: Long) = Location("gps").apply {
        latitude = 52.2297
        longitude = 21.0122
        elapsedRealtimeNanos = elapsedNs
    }

    /** A verified time anchored now, as the view model registers it at a session's start. */
    private fun verifiedTime() = SessionTimeReference(1_800_000_000_000, SystemClock.elapsedRealtimeNanos(), TimeSource.CLOUDFLARE, 8, 4)

    @Before fun setUp() {
        // With daily calibration off, "Dalej" on the mount screen goes to the session start
        // screen.
        app.administratorSettings.setDailyCalibrationEnabled(false)
        RecordingTestKit.deviceReady()
    }

    @After fun tearDown() {
        // The activity closes first, then AppHost stops, so no test's host work reaches the next
        // test.
        AppTestKit.finish()
        AppHost.stop()
    }

    /** Launch, mount, "start": returns the session once the service records it. */
    private fun startSession(): String {
        AppTestKit.launch(registeredAndCalibrated = true)
        compose.awaitText("Zamocuj tablet")
        compose.onNodeWithText("Dalej").performClick()
        compose.awaitText("Rozpocznij sesję")
        compose.onNodeWithText("Rozpocznij sesję").performClick()
        // The service has started once it posts a notification and exactly two sensor listeners
        // are registered. Each poll runs the services queued since the last one.
        compose.waitUntil(30_000) {
            AppHost.runStartedServices()
            notifications.isNotEmpty() && shadowOf(sensors).listeners.size == 2
        }
        compose.awaitText("Zakończ sesję")
        return app.sessionStore.activeSession()!!.id
    }

    /** "end" and its confirmation; waits for the next session and the old one's last segment. */
    private fun endSession(sessionId: String) {
        compose.onNodeWithText("Zakończ sesję").performClick()
        compose.awaitText("Czy na pewno zakończyć sesję?")
        // The dialog's confirm button has the same text as the screen's button; the ancestor check
        // picks the one inside the dialog.
        compose.onNode(hasText("Zakończ sesję") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(30_000) {
            AppHost.runStartedServices()
            // Ending has finished once a different session is active and the old one has at least
            // one sealed segment.
            app.sessionStore.activeSession()?.id.let { it != null && it != sessionId } && sealed(sessionId).isNotEmpty()
        }
    }

    @Test fun startSessionRecordsWithVerifiedTime() {
        val sessionId = startSession()
        assertTrue(app.sessionStore.activeSession()!!.isFullRecording)
        assertNotNull(SessionTimeRegistry.get(sessionId))
        compose.onNodeWithText("Jazda").assertExists()
        // This text marks full recording; the location-only mode shows "Sending location data".
        assertEquals("Recording GPS and sensor data", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertTrue(shadowOf(location).getLocationUpdateListeners("gps").isNotEmpty())
    }

    @Test fun workStatesAreStoredWithVerifiedTimeAndWrittenIntoTheSegment() {
        val sessionId = startSession()
        val reference = SessionTimeRegistry.get(sessionId)!!
        compose.onNodeWithText("Jazda").performClick()
        compose.awaitText("Trwa: Jazda")
        compose.onNodeWithText("Oczekiwanie").performClick()
        compose.awaitText("Trwa: Oczekiwanie")
        // ORDER BY 2 sorts by state_change_counter, so events come back in the order they were
        // recorded.
        val events = query(app.sessionStore, "SELECT work_state, state_change_counter, occurred_at_ms, elapsed_realtime_ns FROM work_events ORDER BY 2") {
            listOf(it.getString(0), it.getLong(1), it.getLong(2), it.getLong(3))
        }
        // The counter rises by one with each change: DRIVING is 1 and WAITING is 2.
        assertEquals(listOf(listOf("DRIVING", 1L), listOf("WAITING", 2L)), events.map { it.take(2) })
        // Each event's occurred_at_ms must equal reference.utcAt of its elapsed_realtime_ns.
        events.forEach { assertEquals(reference.utcAt(it[3] as Long), it[2]) }

        endSession(sessionId)
        val segment = sealed(sessionId).single()
        // Block type 5 holds a count as an unsigned short. Each event follows as a long time, a
        // one-byte WorkState ordinal and an int counter.
        val states = segment.payload(5)
        assertEquals(2, states.readUnsignedShort())
        events.forEach {
            assertEquals(listOf(it[2], WorkState.valueOf(it[0] as String).ordinal, it[1]), listOf(states.readLong(), states.readUnsignedByte(), states.readInt().toLong()))
        }
        // Every stored event points to the batch id of this single segment.
        assertEquals(listOf(segment.ids[0]), query(app.sessionStore, "SELECT DISTINCT segment_batch_id FROM work_events") { it.getString(0) })
    }

    @Test fun endSessionCompletesLastSegmentAndMakesNewSession() {
        val sessionId = startSession()
        // One accelerometer sample 1 ms in the past gives the session data before it ends.
        sense(Sensor.TYPE_ACCELEROMETER, SystemClock.elapsedRealtimeNanos() - 1_000_000, 0f, 0f, 9.8f)
        endSession(sessionId)
        compose.awaitText("Rozpocznij sesję")
        val (status, endedAt) = query(app.sessionStore, "SELECT status, ended_at_ms FROM sessions WHERE session_id = ?", sessionId) { it.getString(0) to it.getLong(1) }.single()
        assertTrue(status == "ENDED" && endedAt > 0)
        // The ended session's time reference is forgotten; the new session has its own.
        assertNull(SessionTimeRegistry.get(sessionId))
        assertNotNull(SessionTimeRegistry.get(app.sessionStore.activeSession()!!.id))
        val last = sealed(sessionId).last()
        // The last segment belongs to the ended session and holds a single type-1 block.
        assertEquals(listOf<Any>(sessionId, listOf(1)), listOf(last.ids[1], last.types))
        // The stored checksum is the lowercase hex SHA-256 of the segment's bytes, two digits per
        // byte.
        assertEquals(last.row["checksum"], MessageDigest.getInstance("SHA-256").digest(last.bytes).joinToString("") { "%02x".format(it) })
        // The foreground notification goes away once the service stops.
        compose.waitUntil(10_000) { notifications.isEmpty() }
        // The stopped uploader leaves the last segment to WorkManager's worker, which the host runs.
        compose.waitUntil(30_000) { AppHost.idle(); sealed(sessionId).last().row["status"] == "ACKNOWLEDGED" }
    }

    @Test fun fullRecordingWritesSensorOrientationAndGpsIntoV5Segment() {
        // There is no activity here; the test drives the host and service itself.
        AppHost.start()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        // An active session with a verified time, as the view model leaves it before starting the service.
        val sessionId = app.sessionStore.startSession().id
        app.sessionStore.startFullRecording(sessionId)
        val time = verifiedTime()
        SessionTimeRegistry.remember(sessionId, time)
        assertTrue(MnowRecordingService.startFull(app, sessionId))
        val end = System.currentTimeMillis() + 30_000
        // A local wait that shares one 30 s deadline, idling the host every 20 ms. check throws
        // once the deadline passes.
        fun waitFor(condition: () -> Boolean) {
            while (!condition()) { check(System.currentTimeMillis() < end); AppHost.idle(); Thread.sleep(20) }
        }
        // Two sensor listeners and a GPS listener mean the collectors are running.
        waitFor { shadowOf(sensors).listeners.size == 2 && shadowOf(location).getLocationUpdateListeners("gps").isNotEmpty() }
        val now = SystemClock.elapsedRealtimeNanos()
        // Samples at 200, 150 and 50 ms before now. The rotation vector's time later appears in
        // the orientation block.
        sense(Sensor.TYPE_ACCELEROMETER, now - 200_000_000, 0.5f, -0.25f, 9.75f)
        sense(Sensor.TYPE_GYROSCOPE, now - 150_000_000, 0.01f, 0.02f, 0.03f)
        sense(Sensor.TYPE_ROTATION_VECTOR, now - 50_000_000, 0f, 0f, 0f)
        shadowOf(location).simulateLocation(fix(now))
        // Runs the GPS collector thread's queued work so the fix is taken before the stop.
        RecordingTestKit.drainThread("mnow-gps-collector")
        MnowRecordingService.stop(app, sessionId, true)
        waitFor { sealed(sessionId).isNotEmpty() }

        val segment = sealed(sessionId).single()
        // Sequence 1, ids as batch, session and device. Block types 1, 1, 2, 3 give two sensor
        // blocks, then GPS and then orientation.
        assertEquals(listOf<Any>(1L, listOf(segment.row["batch_id"], sessionId, app.currentConfig().deviceId), listOf(1, 1, 2, 3)),
            listOf(segment.sequence, segment.ids, segment.types))
        // A block per sensor (its type first), then GPS and orientation, which carry the session's verified time.
        assertEquals(listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE), segment.blocks.take(2).map { it.second[0].toInt() })
        val (gps, orientation) = listOf(segment.payload(2), segment.payload(3))
        // GPS block: a count of 1, utcAt(now) for the fix made at now, then the latitude as an
        // int.
        assertEquals(listOf<Any>(1, time.utcAt(now), 522_297_000), listOf(gps.readUnsignedShort(), gps.readLong(), gps.readInt()))
        // Orientation block: a count of 1 and the rotation vector's time, 50 ms before now.
        assertEquals(listOf<Any>(1, time.utcAt(now - 50_000_000)), listOf(orientation.readUnsignedShort(), orientation.readLong()))
    }

    /** A session whose verified time went with the process records nothing, yet its foreground start is kept before the service stops. */
    @Test fun startWithoutVerifiedTimeEntersTheForegroundAndStops() {
        AppHost.start()
        // The session gets no time reference in SessionTimeRegistry.
        assertTrue(MnowRecordingService.startFull(app, app.sessionStore.startSession().id))
        // Builds the service from the next started intent and runs create and startCommand on it
        // directly, instead of through AppHost.
        val service = Robolectric.buildService(MnowRecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        // The service still entered the foreground before stopping itself.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        service.destroy()
    }

    /** A start delivered while a stop of the same session is still queued keeps the service recording. */
    @Test fun startQueuedBehindAStopKeepsRecording() {
        AppHost.start()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val sessionId = app.sessionStore.startSession().id
        SessionTimeRegistry.remember(sessionId, verifiedTime())
        // Location recording runs first, so the stop and start below reach a service that is
        // already recording.
        MnowRecordingService.startLocation(app, sessionId)
        AppHost.runStartedServices()
        // The stop and the full start are both queued before the services run, so the start is
        // delivered after the stop.
        MnowRecordingService.stop(app, sessionId)
        MnowRecordingService.startFull(app, sessionId)
        AppHost.runStartedServices()
        waitFor { shadowOf(sensors).listeners.size == 2 }
        // A further start for a work state must not change the running collectors.
        MnowRecordingService.recordWorkState(app, sessionId)
        AppHost.runStartedServices()
        assertEquals(2, shadowOf(sensors).listeners.size)
        assertEquals("Recording GPS and sensor data", notifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    /** Collectors stopped and started again record on a new thread. */
    @Test fun collectorsStartAgainAfterStop() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val now = SystemClock.elapsedRealtimeNanos()
        val time = verifiedTime()
        val samples = mutableListOf<Any>()
        // Collectors made directly; each sample they emit is added to samples.
        val gps = GpsCollector(app, app.currentConfig(), time) { samples += it }
        val orientation = OrientationCollector(app, app.currentConfig(), time) { samples += it }
        // Each collector starts, stops and starts again, so only the second start's thread can
        // receive the samples below.
        listOf(gps::start, gps::stop, gps::start, orientation::start, orientation::stop, orientation::start).forEach { it() }
        shadowOf(location).simulateLocation(fix(now))
        sense(Sensor.TYPE_ROTATION_VECTOR, now, 0f, 0f, 0f)
        // Runs both collector threads' queued work so the fix and the sensor event reach samples.
        listOf("mnow-gps-collector", "mnow-orientation-collector").forEach(RecordingTestKit::drainThread)
        gps.stop()
        orientation.stop()
        // One GPS sample and one orientation sample; fewer would mean a restarted collector did
        // not record.
        assertEquals(2, samples.size)
    }

    @Test fun alwaysSendLocationRecordsAndUploadsLocationOnlySegments() {
        AppTestKit.launch(registeredAndCalibrated = true)
        compose.awaitText("Zamocuj tablet")
        compose.openSettings()
        // Scrolls to the switch before clicking it, since the settings list has to be scrolled to
        // reach it.
        compose.onNodeWithTag("settings_always_send_location").performScrollTo().performClick()
        // Location-only mode: one notification and a GPS listener.
        compose.waitUntil(30_000) { AppHost.runStartedServices(); notifications.size == 1 && shadowOf(location).getLocationUpdateListeners("gps").isNotEmpty() }
        assertTrue(app.administratorSettings.alwaysSendLocation())
        // No sensor listeners in this mode.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        val notification = notifications.single()
        assertEquals("Sending location data", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification is ongoing, so it cannot be swiped away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Turning the setting on left an active session to record into.
        val sessionId = app.sessionStore.activeSession()!!.id
        val now = SystemClock.elapsedRealtimeNanos()
        shadowOf(location).simulateLocation(fix(now))
        // A fix a minute later closes the segment by its maximum duration.
        shadowOf(location).simulateLocation(fix(now + 61_000_000_000))
        compose.waitUntil(30_000) { sealed(sessionId).any { it.row["status"] == "ACKNOWLEDGED" } }
        val uploaded = sealed(sessionId).single()
        // Location only; as the session's first segment it also carries the calibration block.
        assertEquals(listOf(2, 6), uploaded.types)
        // The GPS block counts both fixes.
        assertEquals(2, uploaded.payload(2).readUnsignedShort())
    }
}
