/*
 * Exercises SegmentUploader wired as the recording service wires it: the segment store, a
 * production token read from administrator settings, and an acknowledgement callback that marks
 * work events synced. Uploads go either to the configured endpoint, whose received bodies are read
 * back from the uploads directory, or to a ScriptedServer. The server's queued answers and
 * recorded POST times drive the answer and back-off cases. AppHost.start runs before each test,
 * and tearDown stops every uploader that was built, then the server.
 */
package pl.quameno.app.network

import android.net.ConnectivityManager
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock
import pl.quameno.app.AppTestKit
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.Deployment
import pl.quameno.app.host.AndroidKeyStoreStandIn
import pl.quameno.app.host.AppHost
import pl.quameno.app.network.SegmentUploader.UploadAttempt
import pl.quameno.app.settings.ProductionRegistration

/** J11: segments go to the endpoint, are acknowledged and deleted; the answers' rules. */
@RunWith(RobolectricTestRunner::class)
class SegmentUploaderTest {
    private val app = AppTestKit.app
    private val store get() = app.segmentStore
    /**
     * uploader() adds each one it builds, so tearDown can stop them all and no upload loop
     * outlives its test.
     */
    private val uploaders = mutableListOf<SegmentUploader>()
    private val server = ScriptedServer()

    @Before
    fun setUp() = AppHost.start()

    @After
    fun tearDown() {
        uploaders.forEach { it.stop() }
        server.close()
    }

    /** Built as MnowRecordingService builds it. */
    private fun uploader(config: AppConfig) = SegmentUploader(
        context = app,
        config = config,
        segmentStore = store,
        productionToken = { app.administratorSettings.productionToken() },
        onAcknowledged = { app.sessionStore.markWorkEventsAcknowledged(it) },
    ).also { uploaders += it }

    /** The stand-in holds the body, and the file is gone. */
    private fun assertStored(file: File, body: ByteArray) {
        // The received copy is found by batch id, which readySegment makes the file's base name.
        assertArrayEquals(body, File(standInUploads, file.batchId).readBytes())
        assertTrue(!file.exists())
    }

    @Test
    fun segmentsAreSentOnStartWhenReadyAndOnNetworkChange() {
        // With the production endpoint off, start can upload without a saved registration, unlike
        // the production test below.
        app.administratorSettings.setUseProductionEndpoint(false)
        val first = store.readySegment(app)
        val body = first.readBytes()
        app.workEventIn(first)
        val uploader = uploader(app.currentConfig())

        // start sends the segment that is already READY, and awaitSent polls until its row is
        // ACKNOWLEDGED and its file is deleted.
        uploader.start()
        store.awaitSent(first)
        assertStored(first, body)
        assertEquals(0, app.sessionStore.clearUnsentWorkEvents()) // the event was marked synced
        Thread.sleep(300) // the drain after an acknowledgement has found nothing more

        val second = store.readySegment(app)
        uploader.requestUpload() // as SegmentWriter's onSegmentReady does
        store.awaitSent(second)

        Thread.sleep(300)
        val third = store.readySegment(app)
        // The uploader registers itself as a ConnectivityManager network callback, so calling
        // onAvailable directly acts as a network coming back and starts another drain.
        assertTrue(uploader in shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks)
        uploader.onAvailable(ShadowNetwork.newInstance(7))
        store.awaitSent(third)
    }

    @Test
    fun productionWaitsForTheTokenThenUploadsOverHttps() {
        // Installs the key store that saveProductionRegistration needs to store the registration
        // encrypted.
        AndroidKeyStoreStandIn.install()
        val file = store.readySegment(app)
        val body = file.readBytes()
        val uploader = uploader(app.currentConfig())

        // Without a saved registration, the attempt returns IDLE and leaves the segment READY.
        assertEquals(UploadAttempt.IDLE, uploader.uploadOnce(1_000))
        assertEquals("READY", store.status(file.batchId))

        // Once a registration is saved, the productionToken lambda returns its token, and the same
        // uploader's next attempt is acknowledged.
        assertTrue(app.administratorSettings.saveProductionRegistration(ProductionRegistration("ab12-cd34", AppTestKit.TOKEN)))
        assertEquals(Deployment.PRODUCTION, app.currentConfig().server.deployment)
        assertEquals(UploadAttempt.ACKNOWLEDGED, uploader.uploadOnce(1_000))
        assertStored(file, body)
    }

    @Test
    fun answersDecideTheSegmentsState() {
        // Keeps the config.json values but moves the local endpoint to the scripted server's
        // origin.
        val uploader = uploader(server.config(app))
        // answer code, its body's status, what the attempt gives, the segment's status after it
        val cases = """
            200 received ACKNOWLEDGED ACKNOWLEDGED
            200 already_received ACKNOWLEDGED ACKNOWLEDGED
            200 queued RETRYABLE_FAILURE FAILED_RETRYABLE
            401 - AUTHENTICATION_REQUIRED READY
            400 - PERMANENT_FAILURE FAILED_PERMANENT
            422 - PERMANENT_FAILURE FAILED_PERMANENT
            404 - RETRYABLE_FAILURE FAILED_RETRYABLE
            408 - RETRYABLE_FAILURE FAILED_RETRYABLE
            429 - RETRYABLE_FAILURE FAILED_RETRYABLE
            503 - RETRYABLE_FAILURE FAILED_RETRYABLE
        """.trimIndent().lines().map { it.split(" ") }
        // Each case queues one answer, uploads one fresh segment and compares the attempt's name
        // and the row's status, retry count and file state, using the code as the failure message.
        // For example, 429 gives RETRYABLE_FAILURE, status FAILED_RETRYABLE, retry count 1 and the
        // file kept.
        for ((code, body, attempt, status) in cases) {
            val file = store.readySegment(app)
            server.answers += code.toInt() to """{"status":"$body"}"""
            // Taken just before the attempt, so a retry due 5 000 ms after the attempt lands 0 to
            // 1 000 ms past this mark.
            val retryAt = System.currentTimeMillis() + 5_000
            assertEquals(code, attempt, uploader.uploadOnce(5_000).name)
            val (state, retries, nextRetryAt) = store.row(file.batchId)!!
            val retryable = status == "FAILED_RETRYABLE"
            assertEquals(code, listOf(status, if (retryable) 1 else 0, status == "ACKNOWLEDGED"), listOf(state, retries, !file.exists()))
            if (retryable) assertTrue(nextRetryAt!! - retryAt in 0..1_000)
            store.markAcknowledged(file.batchId) // out of the queue for the next case
        }

        // A segment whose file is gone fails for good without a request.
        val missing = store.readySegment(app).apply { delete() }
        // The POST count before the attempt shows that no request was made for the missing file.
        val posts = server.postTimesMs.size
        assertEquals(UploadAttempt.PERMANENT_FAILURE, uploader.uploadOnce(5_000))
        assertEquals("FAILED_PERMANENT" to posts, store.status(missing.batchId) to server.postTimesMs.size)

        // No healthy endpoint: retryable, and the segment is not claimed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        // A minute later the 30 s health cache has expired, so the selector sees this 503 instead
        // of the earlier 200.
        server.health["/health"] = 503
        val unclaimed = store.readySegment(app)
        assertEquals(UploadAttempt.RETRYABLE_FAILURE, uploader.uploadOnce(5_000))
        // The row is still READY with no retries and no retry time, so the failed selection leaves
        // the segment untouched.
        assertEquals(Triple("READY", 0, null), store.row(unclaimed.batchId))
    }

    @Test
    fun runningUploaderBacksOffOnFailuresAndWaitsAfter401() {
        val file = store.readySegment(app)
        // Two 5xx answers, then a 401; any later POST gets the server's default 200 received.
        server.answers += listOf(503 to "{}", 500 to "{}", 401 to "{}")
        val uploader = uploader(server.config(app))

        uploader.start()
        // Waits for the third POST, after which the 401 has put the segment back to READY.
        waitFor { server.postTimesMs.size == 3 && store.status(file.batchId) == "READY" }
        val (first, second, third) = server.postTimesMs
        // The bounds expect a wait of about 1 s after the first failure and about 2 s after the
        // second.
        assertTrue("first wait ${second - first} ms", second - first in 900L..1_900L)
        assertTrue("second wait ${third - second} ms", third - second in 1_900L..4_000L)
        // Only the two 5xx answers raised the retry count; the 401 left it at 2.
        assertEquals(2, store.row(file.batchId)!!.second)
        Thread.sleep(500)
        assertEquals(3, server.postTimesMs.size) // a 401 is not retried on its own

        // A network change restarts the stalled upload, and its POST gets the default 200
        // received.
        uploader.onAvailable(ShadowNetwork.newInstance(7))
        store.awaitSent(file)
    }
}
