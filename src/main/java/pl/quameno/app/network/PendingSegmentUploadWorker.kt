/*
 * Uploads queued segments in the background when the scheduler's job runs. It loads the app config
 * and stops with failure if that throws, so WorkManager does not rerun it. It returns stale
 * uploading segments to the queue, builds an uploader that reads the production token and marks
 * acknowledged batches in the session store, then calls `uploadOnce` up to 32 times. Each
 * attempt's outcome either moves on to the next segment or ends the run with success or retry, and
 * retry hands control back to the scheduler's backoff.
 */
package pl.quameno.app.network

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import pl.quameno.app.MnowApplication
import pl.quameno.app.storage.SegmentStore

internal class PendingSegmentUploadWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {
    override fun doWork(): Result {
        val config = runCatching {
            (applicationContext as MnowApplication).currentConfig()
        }.getOrElse { error ->
            Log.e(TAG, "Nie można wysłać zaległych segmentów: konfiguracja jest nieprawidłowa", error)
            return Result.failure()
        }

        val store = SegmentStore(applicationContext)
        // Put segments left in the uploading state by an earlier run back into the queue.
        store.recoverStaleUploads()

        val uploader = SegmentUploader(
            context = applicationContext,
            config = config,
            segmentStore = store,
            productionToken = { (applicationContext as MnowApplication).administratorSettings.productionToken() },
            onAcknowledged = { batchId ->
                (applicationContext as MnowApplication).sessionStore.markWorkEventsAcknowledged(batchId)
            },
        )

        // `return@repeat` only ends the current iteration, so an acknowledged or permanently
        // failed segment moves on to the next one.
        repeat(MAX_SEGMENTS_PER_RUN) {
            when (uploader.uploadOnce(RETRY_DELAY_MS)) {
                SegmentUploader.UploadAttempt.ACKNOWLEDGED,
                SegmentUploader.UploadAttempt.PERMANENT_FAILURE,
                -> return@repeat
                SegmentUploader.UploadAttempt.RETRYABLE_FAILURE -> return Result.retry()
                // Returning success here ends the run without a scheduled retry.
                SegmentUploader.UploadAttempt.AUTHENTICATION_REQUIRED -> return Result.success()
                SegmentUploader.UploadAttempt.IDLE -> {
                    val nextRetryDelayMs = store.nextRetryDelayMs()
                    // Success only when no segment is waiting for a retry delay and none is still
                    // uploading; for example, a pending delay of 5000 ms gives retry.
                    if (nextRetryDelayMs == null && !store.hasUploadingSegments()) return Result.success()
                    return Result.retry()
                }
            }
        }
        // Reached after 32 segments were handled, so any remaining ones continue in a later run.
        return Result.retry()
    }

    private companion object {
        const val MAX_SEGMENTS_PER_RUN = 32
        const val RETRY_DELAY_MS = 10_000L
        const val TAG = "MnowPendingUploadWorker"
    }
}
