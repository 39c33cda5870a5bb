/*
 * Checks that PendingSegmentUploadScheduler.enqueue makes WorkManager run the upload work, and
 * that the work sends every READY segment to the non-production endpoint and acknowledges it. The
 * test idles the main looper while it polls, so queued main-thread tasks can run. It then checks
 * each segment's status, its file and the copy that reached the uploads directory.
 */
package pl.quameno.app.network

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.quameno.app.AppTestKit
import pl.quameno.app.host.AppHost

/** J12: the backlog goes out through WorkManager's PendingSegmentUploadWorker. */
@RunWith(RobolectricTestRunner::class)
class PendingSegmentUploadWorkerTest {
    @Test
    fun enqueuedWorkSendsPendingSegments() {
        val app = AppTestKit.app
        AppHost.start()
        // With production off, uploads go to the configured non-production endpoint, which keeps
        // each body in the uploads directory under its batch id.
        app.administratorSettings.setUseProductionEndpoint(false)
        val files = List(2) { app.segmentStore.readySegment(app) }
        val bodies = files.map { it.readBytes() }
        // Only the second segment carries a work event, so the last check shows that acknowledging
        // it marks that event synced.
        app.workEventIn(files[1])

        PendingSegmentUploadScheduler.enqueue(app)
        val work = WorkManager.getInstance(app)
        waitFor(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Polls the unique work of this name until its single WorkInfo reports SUCCEEDED;
            // waitFor fails the test after 30 s.
            work.getWorkInfosForUniqueWork("mnow-pending-segment-upload").get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED
        }
        files.forEachIndexed { index, file ->
            assertEquals("ACKNOWLEDGED", app.segmentStore.status(file.batchId))
            assertEquals(false, file.exists())
            // The bytes read before the upload must equal the bytes received for that batch id,
            // which shows the body was sent unchanged.
            assertArrayEquals(bodies[index], standInUploads.resolve(file.batchId).readBytes())
        }
        assertEquals(0, app.sessionStore.clearUnsentWorkEvents()) // the event was marked synced
    }
}
