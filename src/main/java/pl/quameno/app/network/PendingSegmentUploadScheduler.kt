/*
 * Queues the pending-segment upload worker as a single named WorkManager job that needs a network
 * connection. When the worker asks for a retry, it is rescheduled with exponential backoff
 * starting at 10 seconds. `cancel` removes the named job.
 */
package pl.quameno.app.network

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

internal object PendingSegmentUploadScheduler {
    private const val UNIQUE_WORK_NAME = "mnow-pending-segment-upload"
    private const val INITIAL_BACKOFF_SECONDS = 10L

    fun enqueue(context: Context) {
        val request = OneTimeWorkRequest.Builder(PendingSegmentUploadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                INITIAL_BACKOFF_SECONDS,
                TimeUnit.SECONDS,
            )
            .build()

        // KEEP leaves an already queued run in place.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    fun cancel(context: Context) {
        // `get()` blocks the calling thread until WorkManager reports the cancellation result.
        WorkManager.getInstance(context.applicationContext)
            .cancelUniqueWork(UNIQUE_WORK_NAME)
            .result
            .get()
    }
}
