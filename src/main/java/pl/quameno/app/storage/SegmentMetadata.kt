/*
 * One segment file's batch, session, order, time span, sample and byte counts, and status with its
 * retry schedule.
 */
package pl.quameno.app.storage

data class SegmentMetadata(
    val batchId: String,
    val sessionId: String,
    val sequenceNumber: Long,
    val path: String,
    val startTimestampMs: Long,
    val endTimestampMs: Long,
    val sampleCount: Long,
    val sizeBytes: Long,
    val checksum: String?,
    val status: SegmentStatus,
    val retryCount: Int,
    val nextRetryAtMs: Long?,
    val pendingAtReady: Int?
)
