/*
 * Uploads queued sensor segments one at a time to a selected server endpoint, rescheduling itself
 * on a single-thread executor until an attempt's outcome says to stop. start registers for
 * default-network changes, and each network callback, like start, funnels into requestUpload,
 * whose running flag allows at most one scheduled or in-flight attempt. uploadOldest runs an
 * attempt through uploadOnce, which takes the next ready segment, marks it uploading in the store,
 * POSTs the file through upload and records the outcome in the store. The returned UploadAttempt
 * then picks the next delay, using a backoff table that climbs on consecutive retryable failures.
 * stop is one-way: once called, no further attempt is scheduled.
 */
package pl.quameno.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import pl.quameno.app.BuildConfig
import pl.quameno.app.config.AppConfig
import pl.quameno.app.config.Deployment
import pl.quameno.app.config.EndpointConfig
import pl.quameno.app.storage.SegmentMetadata
import pl.quameno.app.storage.SegmentStore

/**
 * productionToken is consulted only for a PRODUCTION deployment, and onAcknowledged receives the
 * batch id after the store marks the segment acknowledged and before its file is deleted.
 */
class SegmentUploader(
    context: Context,
    private val config: AppConfig,
    private val segmentStore: SegmentStore,
    private val productionToken: () -> String?,
    private val onAcknowledged: (String) -> Unit = {}
) : ConnectivityManager.NetworkCallback() {

    private val appContext = context.applicationContext
    private val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
    private val selector = EndpointSelector(config)
    // One worker thread, so uploads run strictly one after another.
    private val executor = ScheduledThreadPoolExecutor(1)
    // Set from scheduling until the attempt's finally block, and requests arriving meanwhile are
    // dropped rather than queued.
    private val running = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)
    // Index into BACKOFF_MS, advanced by each retryable failure or thrown exception and reset by
    // every other outcome.
    private var retryIndex = 0

    fun start() {
        if (stopped.get()) return
        connectivityManager.registerDefaultNetworkCallback(this)
        requestUpload()
    }

    fun stop() {
        // The compare-and-set makes repeated stop calls unregister and shut down only once, and
        // runCatching absorbs the exception Android throws when the callback was never registered.
        if (!stopped.compareAndSet(false, true)) return
        runCatching { connectivityManager.unregisterNetworkCallback(this) }
        executor.shutdownNow()
    }

    enum class UploadAttempt {
        IDLE,
        ACKNOWLEDGED,
        PERMANENT_FAILURE,
        AUTHENTICATION_REQUIRED,
        RETRYABLE_FAILURE,
    }

    fun requestUpload(delayMs: Long = 0L) {
        if (stopped.get() || !running.compareAndSet(false, true)) return
        try {
            executor.schedule({ uploadOldest() }, delayMs, TimeUnit.MILLISECONDS)
        } catch (error: RejectedExecutionException) {
            // After shutdownNow the executor rejects new tasks, so the flag is cleared to leave no
            // phantom attempt marked as running.
            running.set(false)
        }
    }

    override fun onAvailable(network: Network) = requestUpload()
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = requestUpload()

    // Delay choice: IDLE waits whatever the store reports, acknowledged or permanent outcomes
    // continue at once, and AUTHENTICATION_REQUIRED schedules nothing until another request
    // arrives. For example, three consecutive retryable failures wait 1 s, 2 s and 5 s, and from
    // the sixth one on each wait is 60 s.
    private fun uploadOldest() {
        // null means: do not schedule another attempt
        var nextDelay: Long? = null
        try {
            if (stopped.get()) return
            val delay = currentBackoff()
            when (uploadOnce(delay)) {
                UploadAttempt.IDLE -> {
                    retryIndex = 0
                    nextDelay = segmentStore.nextRetryDelayMs()
                }
                UploadAttempt.ACKNOWLEDGED -> {
                    retryIndex = 0
                    nextDelay = 0L
                }
                UploadAttempt.PERMANENT_FAILURE -> {
                    retryIndex = 0
                    nextDelay = 0L
                }
                UploadAttempt.AUTHENTICATION_REQUIRED -> {
                    retryIndex = 0
                }
                UploadAttempt.RETRYABLE_FAILURE -> {
                    nextDelay = delay
                    retryIndex++
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Błąd uploadu segmentu", error)
            nextDelay = currentBackoff()
            retryIndex++
        } finally {
            // Cleared before the reschedule below, so requestUpload's compare-and-set can succeed.
            running.set(false)
        }
        if (!stopped.get() && nextDelay != null) requestUpload(nextDelay)
    }

    fun uploadOnce(retryDelayMs: Long): UploadAttempt {
        val segment = segmentStore.nextReady() ?: return UploadAttempt.IDLE
        val token = if (config.server.deployment == Deployment.PRODUCTION) {
            productionToken()
        } else {
            null
        }
        // Without a token the segment stays ready, and IDLE makes the loop wait for the store's
        // next delay instead of backing off.
        if (config.server.deployment == Deployment.PRODUCTION && token == null) {
            Log.w(TAG, "Brak tokenu produkcyjnego; segment pozostaje w kolejce")
            return UploadAttempt.IDLE
        }
        // No endpoint available counts as retryable without changing the segment's state.
        val endpoint = selector.select() ?: return UploadAttempt.RETRYABLE_FAILURE
        // A false result means the segment could not be claimed, so this attempt is treated as
        // having nothing to do.
        if (!segmentStore.markUploading(segment.batchId)) return UploadAttempt.IDLE
        return try {
            when (upload(endpoint.uploadUrl(), segment, token)) {
                UploadResult.ACKNOWLEDGED -> {
                    segmentStore.markAcknowledged(segment.batchId)
                    onAcknowledged(segment.batchId)
                    // The local file is removed only after the store and the callback have seen
                    // the acknowledgement, and the delete result is ignored.
                    File(segment.path).delete()
                    UploadAttempt.ACKNOWLEDGED
                }
                UploadResult.PERMANENT_FAILURE -> {
                    segmentStore.markFailedPermanently(segment.batchId)
                    UploadAttempt.PERMANENT_FAILURE
                }
                UploadResult.AUTHENTICATION_FAILURE -> {
                    segmentStore.deferUntilAuthenticated(segment.batchId)
                    UploadAttempt.AUTHENTICATION_REQUIRED
                }
                UploadResult.RETRYABLE_FAILURE -> {
                    markRetryable(segment, endpoint, retryDelayMs)
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Błąd uploadu segmentu ${segment.batchId}", error)
            markRetryable(segment, endpoint, retryDelayMs)
        }
    }

    private fun markRetryable(
        segment: SegmentMetadata,
        endpoint: EndpointConfig,
        retryDelayMs: Long
    ): UploadAttempt {
        selector.invalidate(endpoint)
        // The store keeps an absolute time: a 5000 ms delay at time T becomes T + 5000.
        segmentStore.markRetryable(segment.batchId, System.currentTimeMillis() + retryDelayMs)
        PendingSegmentUploadScheduler.enqueue(appContext)
        return UploadAttempt.RETRYABLE_FAILURE
    }

    private fun upload(url: String, segment: SegmentMetadata, productionToken: String?): UploadResult {
        val file = File(segment.path)
        // A missing file can never succeed, so it is failed permanently instead of retried.
        if (!file.isFile) return UploadResult.PERMANENT_FAILURE
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = config.server.connectionTimeoutMs.toInt()
            connection.readTimeout = config.server.readTimeoutMs.toInt()
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            productionToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.setRequestProperty("X-Batch-Id", segment.batchId)
            connection.setRequestProperty("X-Session-Id", segment.sessionId)
            connection.setRequestProperty("X-Sequence-Number", segment.sequenceNumber.toString())
            connection.setRequestProperty("X-Checksum-Sha256", segment.checksum.orEmpty())
            connection.setRequestProperty("X-Client-Sampling-Hz", config.sensors.accelerometer.samplingHz.toString())
            connection.setRequestProperty("X-Client-Version", "${BuildConfig.VERSION_NAME}+${BuildConfig.GIT_COMMIT}")
            // Prefers the count captured when the segment became ready, falling back to the
            // store's current pending count.
            connection.setRequestProperty("X-Unacknowledged-Segment-Count-At-Seal", (segment.pendingAtReady ?: segmentStore.pendingSegmentCount()).toString())
            // The body is streamed with exactly the file's length, which must still match when it
            // is copied below.
            connection.setFixedLengthStreamingMode(file.length())

            connection.outputStream.use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            }

            // Non-2xx bodies come from the error stream, which may be null, and the read then
            // yields an empty string.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // 404, 408 and 429 are client errors that are still worth retrying
            return when {
                // A 2xx whose body lacks "received" matches no later branch and becomes retryable:
                // a 200 with an empty body is retried.
                connection.responseCode in 200..299 &&
                    (response.contains("received") || response.contains("already_received")) -> UploadResult.ACKNOWLEDGED
                connection.responseCode == 401 -> UploadResult.AUTHENTICATION_FAILURE
                // For example, 403 is permanent, while 404, 429 and any 5xx fall through to
                // retryable.
                connection.responseCode in 400..499 && connection.responseCode !in setOf(404, 408, 429) -> {
                    UploadResult.PERMANENT_FAILURE
                }
                else -> UploadResult.RETRYABLE_FAILURE
            }
        } catch (_: Exception) {
            // Connection, timeout and stream errors all count as retryable.
            return UploadResult.RETRYABLE_FAILURE
        } finally {
            connection.disconnect()
        }
    }

    // Clamped, so any retry count past the table's end keeps using its last entry.
    private fun currentBackoff(): Long =
        BACKOFF_MS[retryIndex.coerceAtMost(BACKOFF_MS.lastIndex)]

    private enum class UploadResult {
        ACKNOWLEDGED,
        RETRYABLE_FAILURE,
        PERMANENT_FAILURE,
        AUTHENTICATION_FAILURE
    }

    private companion object {
        const val TAG = "MnowSegmentUploader"
        val BACKOFF_MS = longArrayOf(
            1_000L,
            2_000L,
            5_000L,
            10_000L,
            30_000L,
            60_000L
        )
    }
}

/**
 * Plain concatenation with no separator added, so origin and uploadPath must join into a valid URL
 * on their own.
 */
fun EndpointConfig.uploadUrl(): String =
    "$origin$uploadPath"
