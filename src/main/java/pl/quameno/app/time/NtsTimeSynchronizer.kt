package pl.quameno.app.time

import java.io.IOException

/**
 * Performs the small number of network attempts allowed at a session start.
 *
 * Each attempt queries one NTS server three times and chooses the median offset.
 */
internal class NtsTimeSynchronizer private constructor(
    private val client: NtsClient,
) {
    constructor() : this(NtsClient())

    /**
     * Tries each TimeSource in declaration order, three attempts each. The first successful
     * attempt returns at once. Failure comes only after every attempt on every source has failed,
     * and it lists each error.
     */
    fun synchronizeAtSessionStart(): Result<SessionTimeReference> {
        val errors = mutableListOf<String>()
        TimeSource.entries.forEach { source ->
            repeat(ATTEMPTS_PER_SOURCE) { attempt ->
                runCatching { client.samples(source, SAMPLES_PER_ATTEMPT, MAX_RTT_MS) }
                    .onSuccess { samples -> return Result.success(referenceFor(source, samples)) }
                    .onFailure { errors += "${source.host}: ${it.message ?: "unknown error"}" }
                // Waits 1 s after the first failure and 2 s after the second. There is no wait
                // after the last attempt or before the next source.
                if (attempt < ATTEMPTS_PER_SOURCE - 1) Thread.sleep(RETRY_DELAYS_MS[attempt])
            }
        }
        return Result.failure(IOException("No secure NTS time source available: ${errors.joinToString("; ")}"))
    }

    internal fun referenceFor(source: TimeSource, samples: List<SyncSample>): SessionTimeReference {
        require(samples.size == SAMPLES_PER_ATTEMPT)
        // With three samples this is index 1. Example: offsets 40, -5, 12 sort to -5, 12, 40,
        // giving 12; the spread is then 28, so a 30 ms round trip gives an error of max(15, 28) =
        // 28.
        val medianOffset = samples.map { it.offsetMs }.sorted()[samples.size / 2]
        val receiptSample = samples.last()
        val maxOffsetSpread = samples.maxOf { kotlin.math.abs(it.offsetMs - medianOffset) }
        return SessionTimeReference(
            utcAtAnchorMs = receiptSample.wallAtReceiptMs + medianOffset,
            anchorElapsedRealtimeNs = receiptSample.elapsedAtReceiptNs,
            source = source,
            roundTripMs = samples.maxOf { it.roundTripMs },
            uncertaintyMs = maxOf(receiptSample.roundTripMs / 2, maxOffsetSpread),
        )
    }

    private companion object {
        const val ATTEMPTS_PER_SOURCE = 3
        const val SAMPLES_PER_ATTEMPT = 3
        const val MAX_RTT_MS = 500L
        val RETRY_DELAYS_MS = longArrayOf(1_000, 2_000)
    }
}
