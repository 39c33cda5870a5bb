/*
 * Checks how leftover rows in the segments table return to the queue, both through a full app
 * launch and through SegmentStore.recoverStaleUploads called with a chosen time. Each test sets up
 * one READY row, one UPLOADING row and one WRITING row. It then reads their status, retry count
 * and next retry time back through the network test helpers. AppTestKit.finish runs after each
 * test.
 */
package pl.quameno.app.storage

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.quameno.app.AppTestKit
import pl.quameno.app.network.batchId
import pl.quameno.app.network.readySegment
import pl.quameno.app.network.row
import pl.quameno.app.network.status
import pl.quameno.app.network.waitFor

/** J13 and the recovery rules: what a crash or a dead upload run left behind goes back to the queue. */
@RunWith(RobolectricTestRunner::class)
class SegmentRecoveryTest {
    private val app = AppTestKit.app

    @After fun finish() = AppTestKit.finish()

    @Test
    fun appStartRequeuesInterruptedUploadsAndDropsUnfinishedSegments() {
        val store = app.segmentStore
        val ready = store.readySegment(app, "a").batchId
        val uploading = store.readySegment(app, "b").batchId
        assertEquals(true, store.markUploading(uploading))
        // markRetryable raises the retry count to 1, and the second markUploading claims the row
        // again.
        store.markRetryable(uploading, 99_000)
        assertEquals(true, store.markUploading(uploading)) // a retry was running when the app died
        // A WRITING row whose temporary file was never created.
        val writing = store.createWriting("c", "/none.tmp", 1).batchId

        AppTestKit.launch()
        // Idles the main looper on each poll so the launch's startup work can run, and stops once
        // the WRITING row is deleted.
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            store.status(writing) == null
        }
        // The interrupted retry is back to FAILED_RETRYABLE with its count of 1 and no retry time,
        // and the READY row is untouched.
        assertEquals(Triple("FAILED_RETRYABLE", 1, null), store.row(uploading))
        assertEquals("READY", store.status(ready))
    }

    @Test
    fun staleUploadsBecomeDueNow() {
        val store = SegmentStore(app)
        val ready = store.readySegment(app, "a").batchId
        val uploading = store.readySegment(app, "b").batchId
        assertEquals(true, store.markUploading(uploading))
        val writing = store.createWriting("c", "/none.tmp", 1).batchId
        // A time five minutes ahead, handed to recovery as the current time.
        val now = System.currentTimeMillis() + 5 * 60_000

        // Only the UPLOADING row is recovered, due at exactly that time with retry count 0.
        assertEquals(1, store.recoverStaleUploads(now))
        assertEquals(Triple("FAILED_RETRYABLE", 0, now), store.row(uploading))
        assertEquals("READY", store.status(ready))
        // Unlike the launch, this call leaves the WRITING row as it is, and a second call finds
        // nothing left to recover.
        assertEquals("WRITING", store.status(writing))
        assertEquals(0, store.recoverStaleUploads(now))
    }
}
