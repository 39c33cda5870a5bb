/*
 * Exercises SegmentStore against the app from AppTestKit. Each test builds rows through the
 * store's own calls and reads them back with the row, status and readySegment helpers from the
 * network package. A segment is created WRITING, becomes READY with its file, and is claimed to
 * UPLOADING with markUploading. From there it is acknowledged, failed permanently, deferred, or
 * put back in a retry state. fail() repeats the claim-then-retry pair so that a failure can be
 * recorded any number of times.
 */
package pl.quameno.app.storage

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.quameno.app.AppTestKit
import pl.quameno.app.network.batchId
import pl.quameno.app.network.readySegment
import pl.quameno.app.network.row
import pl.quameno.app.network.status

/** SegmentStore's rules: status transitions, queue order, clearing unsent segments, counts and usage. */
@RunWith(RobolectricTestRunner::class)
class SegmentStoreTest {
    private val app = AppTestKit.app
    private val store = SegmentStore(app)

    /** Claims the segment and records one failed attempt, as SegmentUploader does. */
    private fun fail(batchId: String, retryAtMs: Long = 1L) {
        // The claim must succeed first, because markRetryable moves only an UPLOADING row, as the
        // 9,000 case below shows.
        assertTrue(store.markUploading(batchId))
        store.markRetryable(batchId, retryAtMs)
    }

    @Test
    fun statusMovesOnlyAlongItsTransitions() {
        // The second WRITING segment of session s1 gets sequence number 2, so numbering within a
        // session starts at 1.
        val id = store.createWriting("s1", "/none.tmp", 10).batchId
        assertEquals(2L, store.createWriting("s1", "/none.tmp", 11).sequenceNumber)
        assertFalse(store.markUploading(id)) // WRITING cannot be claimed
        // markReady returns the pending count it stores as pendingAtReady: here both WRITING rows,
        // so 2.
        assertEquals(2, store.markReady(id, "/ready.segment", 20, 5, 100, "ab"))
        store.markReady(id, "/again.segment", 30, 6, 200, "cd") // only from WRITING
        val ready = store.nextReady()!!
        assertEquals(listOf("/ready.segment", "ab", SegmentStatus.READY, 2), listOf(ready.path, ready.checksum, ready.status, ready.pendingAtReady))

        assertTrue(store.markUploading(id))
        assertFalse(store.markUploading(id)) // a second claim fails
        store.markRetryable(id, 5_000)
        // row() gives status, retry count and retry time: one failure so far, due at 5,000.
        assertEquals(Triple("FAILED_RETRYABLE", 1, 5_000L), store.row(id))
        store.markRetryable(id, 9_000) // only an UPLOADING row moves
        assertEquals(Triple("FAILED_RETRYABLE", 1, 5_000L), store.row(id))
        assertTrue(store.markUploading(id))
        store.deferUntilAuthenticated(id) // back to READY, costing no retry
        // The retry count stays at 1 and the retry time is cleared.
        assertEquals(Triple("READY", 1, null), store.row(id))
        // Three more failures bring the count to 4.
        repeat(3) { fail(id) }
        val before = System.currentTimeMillis()
        fail(id) // the fifth failure makes a problem that waits at least 5 minutes
        val (status, retries, retryAt) = store.row(id)!!
        assertEquals("PROBLEM_RETRYING" to 5, status to retries)
        // fail() asks for a retry at 1 ms, yet the store puts the problem at least 300,000 ms
        // after the time read just before.
        assertTrue(retryAt!! >= before + 300_000)
        // A PROBLEM_RETRYING row can still be claimed.
        assertTrue(store.markUploading(id))
        store.markAcknowledged(id)
        assertEquals("ACKNOWLEDGED" to false, store.status(id) to store.markUploading(id))
    }

    @Test
    fun nextReadyTakesReadyFirstThenRetriesOldestFirst() {
        // Rows of every status are made, but only READY rows and due retry rows may come out of
        // nextReady.
        val problem = store.readySegment(app, "a", 100).batchId
        repeat(5) { fail(problem) }
        val retry = store.readySegment(app, "b", 200).batchId
        fail(retry, 7_000)
        val newer = store.readySegment(app, "c", 400).batchId
        val older = store.readySegment(app, "d", 300).batchId
        store.markFailedPermanently(store.readySegment(app, "e", 1).batchId)
        store.markAcknowledged(store.readySegment(app, "f", 2).batchId)
        assertTrue(store.markUploading(store.readySegment(app, "g", 3).batchId))
        store.createWriting("h", "/none.tmp", 4)

        // A time far ahead, so every retry is due.
        for (id in listOf(older, newer, retry, problem)) {
            assertEquals(id, store.nextReady(Long.MAX_VALUE)?.batchId)
            // Claiming each row makes it UPLOADING, so the next call moves on to the following
            // row.
            assertTrue(store.markUploading(id))
        }
        // Permanently failed, acknowledged, uploading and writing rows are never handed out.
        assertNull(store.nextReady(Long.MAX_VALUE))
    }

    @Test
    fun clearingUnsentKeepsProblemsAndCountsFollowStatus() {
        fun ready(session: String) = store.readySegment(app, session)
        // This path never gets a file, so the writing row adds no bytes.
        val writing = store.createWriting("w", File(app.filesDir, "gone.tmp").absolutePath, 1)
        val ready = ready("r")
        val uploading = ready("u").also { assertTrue(store.markUploading(it.batchId)) }
        val retrying = ready("f").also { fail(it.batchId) }
        val problem = ready("p").also { file -> repeat(5) { fail(file.batchId) } }
        val permanent = ready("x").also { store.markFailedPermanently(it.batchId) }
        val acknowledged = ready("a").also { store.markAcknowledged(it.batchId) }
        // Every file here comes from readySegment with no size given, so all share this length.
        val size = ready.length()

        val counts = { listOf(store.pendingSegmentCount(), store.problemSegmentCount(), store.pendingSegmentBytes()) }
        // Pending counts every row but the acknowledged one (6). Problems are PROBLEM_RETRYING
        // plus permanently failed (2). Bytes add the five pending rows that have files; the
        // writing row has none.
        assertEquals(listOf<Any>(6, 2, 5 * size), counts())

        // Only the writing, ready, uploading and retrying rows go, 4 in all, together with their
        // files.
        assertEquals(4, store.clearUnsentSegments())
        assertNull(store.status(writing.batchId))
        for (file in listOf(ready, uploading, retrying)) {
            assertNull(store.status(file.batchId))
            assertFalse(file.exists())
        }
        for (file in listOf(problem, permanent, acknowledged)) assertTrue(file.exists())
        // What stays pending is the two problem rows and their files.
        assertEquals(listOf<Any>(2, 2, 2 * size), counts())
    }
}
