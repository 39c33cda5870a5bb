/*
 * Buffers sensor, GPS, orientation and state records from callers in a bounded queue and drains
 * them on one writer thread, which packs them into segment files capped by size and duration. Each
 * record passes through writeRecord. That method opens a segment through SegmentStore, waiting out
 * low storage, and adds the record to a SegmentBuilder that keeps a running byte estimate. It
 * closes the segment once the estimate or the record time span reaches the configured limit.
 * Closing encodes the blocks, syncs a temporary file, renames it, hashes the payload, records it
 * in the store and then fires both callbacks. start must run before queued records are written,
 * and stop lets the worker drain whatever is already queued.
 */
package pl.quameno.app.recording

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import pl.quameno.app.config.AppConfig
import pl.quameno.app.storage.SegmentMetadata
import pl.quameno.app.storage.SegmentStore

class SegmentWriter(
    context: Context,
    private val config: AppConfig,
    private val sessionId: String,
    private val segmentStore: SegmentStore,
    private val onSegmentReady: () -> Unit,
    private val onStateEventsFinalized: (String, List<String>) -> Unit,
    private val calibrationRecords: () -> List<CalibrationRecord> = { emptyList() }
) {
    // Temporary and final segment files both live here, so the quota walk in hasSafeStorage counts
    // both kinds.
    private val segmentDirectory = File(context.filesDir, "sensor-segments")
    // Bounded at MAX_BUFFERED_RECORDS; when it is full, enqueue blocks the caller instead of
    // dropping a record.
    private val queue = LinkedBlockingDeque<SegmentRecord>(MAX_BUFFERED_RECORDS)
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    // Only the worker thread reads or replaces this; null means no segment is open, and the next
    // record opens one.
    private var current: OpenSegment? = null
    // Written by stop on the caller's thread and read in the worker's finally block, hence
    // volatile.
    @Volatile
    private var endOfSession = false
    // Starting at minus the interval makes the first hasSafeStorage call walk the directory,
    // because now minus this value is at least 30_000.
    private var lastQuotaCheckAtMs = -STORAGE_QUOTA_CHECK_INTERVAL_MS
    private var lastQuotaCheckHadCapacity = true
    // Deduplicates state events by eventId for the whole life of this writer; ids are never
    // removed.
    private val offeredStateEventIds = mutableSetOf<String>()

    fun start() {
        segmentDirectory.mkdirs()
        running.set(true)
        // The loop keeps polling after running is cleared until the queue is empty, so records
        // offered before stop are still written. The 250 ms poll timeout lets it notice the flag
        // change.
        worker = thread(name = "mnow-segment-writer", isDaemon = false) {
            try {
                while (running.get() || queue.isNotEmpty()) {
                    val record = queue.poll(250, TimeUnit.MILLISECONDS)
                    if (record != null) {
                        writeRecord(record)
                    }
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag; the finally block still finalizes the open segment.
                Thread.currentThread().interrupt()
            } finally {
                // Runs on every exit from the loop, including interruption; endOfSession decides
                // whether calibration data is forced into the last segment.
                closeCurrentSegment(endOfSession)
            }
        }
    }

    fun offer(sample: SensorSample) {
        enqueue(SegmentRecord.Sensor(sample))
    }

    fun offer(sample: GpsSample) {
        enqueue(SegmentRecord.Gps(sample))
    }

    fun offer(sample: OrientationSample) {
        enqueue(SegmentRecord.Orientation(sample))
    }

    fun offer(event: StateEvent) {
        // add returns false for an id already seen, so a repeated event is skipped silently.
        if (offeredStateEventIds.add(event.eventId)) enqueue(SegmentRecord.State(event))
    }

    private fun enqueue(record: SegmentRecord) {
        try {
            queue.putLast(record)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            // An interrupt while waiting for queue space surfaces as an exception, so the caller
            // knows the record was not queued.
            throw IllegalStateException("Przerwano kolejkę segmentów przed trwałym zapisem")
        }
    }

    // endOfSession is set before running is cleared so the worker's finally block sees it. The
    // join waits at most STOP_WAIT_MS; if draining takes longer, stop returns while the non-daemon
    // worker keeps writing.
    fun stop(endOfSession: Boolean = false) {
        this.endOfSession = endOfSession
        running.set(false)
        worker?.join(STOP_WAIT_MS)
    }

    private fun writeRecord(record: SegmentRecord) {
        val segment = current ?: openSegmentBlocking(record.wallClockMs)
        // A record that would overflow a non-empty segment goes into a fresh one.
        if (
            segment.builder.hasRecords() &&
            segment.builder.estimatedEncodedSizeAfter(segment.metadata, config.deviceId, record) + segment.reservedBytes >
            config.storage.targetSegmentBytes
        ) {
            // Closing clears current, so the recursive call opens a fresh, empty segment where the
            // overflow check is skipped, and recursion stops after one level. Example: target
            // 100_000, estimate 98_240, reserve 1_744 and a 20-byte sample give 100_004, so the
            // sample moves to the next segment.
            closeCurrentSegment()
            writeRecord(record)
            return
        }
        segment.builder.add(record)
        // Counts every record kind, state events included.
        segment.sampleCount += 1L
        // Closes once the size target is reached, or once this record's wall-clock time is
        // maxSegmentDurationMs past the segment start. The span is measured from record
        // timestamps, not from the system clock.
        if (
            segment.builder.estimatedEncodedSize(segment.metadata, config.deviceId) + segment.reservedBytes >=
            config.storage.targetSegmentBytes ||
            record.wallClockMs - segment.startedAtMs >= config.storage.maxSegmentDurationMs
        ) {
            closeCurrentSegment()
        }
    }

    // Retries until storage passes and the store creates an entry. While it waits the queue fills
    // and offer callers block. Thread.sleep can throw InterruptedException, which ends the worker
    // loop.
    private fun openSegmentBlocking(startedAtMs: Long): OpenSegment {
        while (true) {
            if (!hasSafeStorage()) {
                Log.e(
                    TAG,
                    "Brak bezpiecznego miejsca na zapis segmentu; wstrzymuję odbiór bez utraty kolejki"
                )
                Thread.sleep(STORAGE_RETRY_DELAY_MS)
                continue
            }
            try {
                // The temporary name comes from the current time and thread id; the final name is
                // taken from batchId when the segment is closed.
                val temporary = File(segmentDirectory, "${System.currentTimeMillis()}-${Thread.currentThread().id}.tmp")
                val metadata = segmentStore.createWriting(
                    sessionId = sessionId,
                    temporaryPath = temporary.absolutePath,
                    startedAtMs = startedAtMs
                )
                // Only the segment with sequence number 1 is flagged to carry calibration data.
                val calibrationRequired = metadata.sequenceNumber == 1L
                return OpenSegment(metadata, temporary, startedAtMs, SegmentBuilder(), calibrationRequired).also { current = it }
            } catch (error: Exception) {
                Log.e(TAG, "Nie można utworzyć trwałego wpisu segmentu; ponawiam bez utraty kolejki", error)
                Thread.sleep(STORAGE_RETRY_DELAY_MS)
            }
        }
    }

    private fun closeCurrentSegment(lastOfSession: Boolean = false) {
        // Null when neither condition holds, when there are no calibration records, or when
        // encoding them failed.
        val calibrationBlock = if (lastOfSession || current?.includeCalibration == true) calibrationBlock() else null
        // At the end of a session, calibration data is written even when no segment is open.
        val segment = current ?: if (lastOfSession && calibrationBlock != null) {
            openSegmentBlocking(System.currentTimeMillis())
        } else return
        // Cleared before writing, so after a failure the next record opens a new segment rather
        // than reusing this one.
        current = null
        runCatching {
            val payload = segment.builder.encode(
                metadata = segment.metadata,
                deviceId = config.deviceId,
                extraBlocks = listOfNotNull(calibrationBlock)
            )
            // fd.sync forces the payload onto the device before the rename, so a file under its
            // final name holds the complete bytes.
            FileOutputStream(segment.temporaryFile).use { output ->
                BufferedOutputStream(output).use { buffered ->
                    buffered.write(payload)
                    buffered.flush()
                    output.fd.sync()
                }
            }
            val finalFile = File(segmentDirectory, "${segment.metadata.batchId}.segment")
            // renameTo reports failure by returning false; check turns that into an exception that
            // onFailure handles.
            check(segment.temporaryFile.renameTo(finalFile)) {
                "Nie można zamknąć segmentu ${segment.metadata.batchId}"
            }
            // Lowercase hex of the in-memory payload's SHA-256, two digits per byte, so the
            // 32-byte digest becomes 64 characters.
            val sha256 = MessageDigest.getInstance("SHA-256")
                .digest(payload)
                .joinToString(separator = "") { byte -> "%02x".format(byte) }
            segmentStore.markReady(
                batchId = segment.metadata.batchId,
                finalPath = finalFile.absolutePath,
                endedAtMs = System.currentTimeMillis(),
                sampleCount = segment.sampleCount,
                sizeBytes = finalFile.length(),
                checksum = sha256
            )
            // Reached only after markReady returns, and passes the batch id with the ids of the
            // state events encoded in it.
            onStateEventsFinalized(segment.metadata.batchId, segment.builder.stateEventIds())
            onSegmentReady()
        }.onFailure { error ->
            Log.e(TAG, "Nie można zapisać finalnego segmentu", error)
            // Any exception in the block marks the batch failed, including one thrown by either
            // callback after markReady.
            segmentStore.markFailedPermanently(segment.metadata.batchId)
        }
    }

    // Returns null when the supplier gives an empty list or when the supplier or the encoder
    // throws; the error is logged, not rethrown.
    private fun calibrationBlock(): SegmentWireFormat.Block? = runCatching {
        calibrationRecords().takeIf { it.isNotEmpty() }?.let(SegmentWireFormat::calibration)
    }.onFailure { error ->
        Log.e(TAG, "Nie można zakodować bloku kalibracji", error)
    }.getOrNull()

    // Free space below reserveFreeSpaceBytes fails immediately on every call. The directory total
    // must stay below maxSensorStorageBytes, measured at most once per 30 seconds.
    private fun hasSafeStorage(): Boolean {
        if (StatFs(segmentDirectory.absolutePath).availableBytes < config.storage.reserveFreeSpaceBytes) return false
        val now = SystemClock.elapsedRealtime()
        // The directory walk is throttled; the last result is reused in between.
        if (now - lastQuotaCheckAtMs < STORAGE_QUOTA_CHECK_INTERVAL_MS) return lastQuotaCheckHadCapacity
        // Sums the lengths of all files, including unfinished .tmp files.
        val sensorSegmentBytes = segmentDirectory.walkTopDown()
            .filter { file -> file.isFile }
            .sumOf { file -> file.length() }
        lastQuotaCheckAtMs = now
        lastQuotaCheckHadCapacity = sensorSegmentBytes < config.storage.maxSensorStorageBytes
        return lastQuotaCheckHadCapacity
    }

    // Wraps each input kind with its wall-clock time, which sets a new segment's start and drives
    // the duration limit.
    private sealed class SegmentRecord {
        abstract val wallClockMs: Long
        data class Sensor(val sample: SensorSample) : SegmentRecord() {
            override val wallClockMs: Long = sample.wallClockMs
        }
        data class Gps(val sample: GpsSample) : SegmentRecord() {
            override val wallClockMs: Long = sample.wallClockMs
        }
        data class Orientation(val sample: OrientationSample) : SegmentRecord() {
            override val wallClockMs: Long = sample.wallClockMs
        }
        data class State(val event: StateEvent) : SegmentRecord() {
            override val wallClockMs: Long = event.wallClockMs
        }
    }

    private data class OpenSegment(
        val metadata: SegmentMetadata,
        val temporaryFile: File,
        val startedAtMs: Long,
        val builder: SegmentBuilder,
        var includeCalibration: Boolean,
        var sampleCount: Long = 0L
    ) {
        // Room kept for a calibration block that may be appended when the segment is closed.
        val reservedBytes: Long
            get() = CALIBRATION_BLOCK_RESERVE_BYTES
    }

    // Groups records into blocks by kind and keeps encodedBodyBytes as a running estimate, so size
    // checks never have to encode the segment.
    private class SegmentBuilder {
        /**
         * Sensor samples are split by their type and accuracy pair; each pair has one active block
         * at a time.
         */
        private data class SensorKey(val sensorType: Int, val accuracy: Int)
        private data class SensorBlock(
            val sensorType: Int,
            val accuracy: Int,
            val samples: MutableList<SensorSample>
        )

        private val sensorBlocks = mutableListOf<SensorBlock>()
        /**
         * Holds only the newest block per key; earlier blocks stay in sensorBlocks and are still
         * encoded.
         */
        private val activeSensorBlocks = mutableMapOf<SensorKey, SensorBlock>()
        private val gpsBlocks = mutableListOf<MutableList<GpsSample>>()
        private val orientationBlocks = mutableListOf<MutableList<OrientationSample>>()
        private val stateBlocks = mutableListOf<MutableList<StateEvent>>()
        private var encodedBodyBytes = 0

        fun add(record: SegmentRecord) {
            when (record) {
                is SegmentRecord.Sensor -> addSensor(record.sample)
                is SegmentRecord.Gps -> addGps(record.sample)
                is SegmentRecord.Orientation -> addOrientation(record.sample)
                is SegmentRecord.State -> addState(record.event)
            }
        }

        /**
         * Each add raises encodedBodyBytes by a positive amount, so this turns true after the
         * first record.
         */
        fun hasRecords(): Boolean = encodedBodyBytes > 0

        fun estimatedEncodedSizeAfter(
            metadata: SegmentMetadata,
            deviceId: String,
            record: SegmentRecord
        ): Int = estimatedEncodedSize(metadata, deviceId) + additionalEncodedBytes(record)

        /**
         * Prices a record without adding it. The branches must open new blocks in exactly the
         * cases that the add methods do.
         */
        private fun additionalEncodedBytes(record: SegmentRecord): Int = when (record) {
            is SegmentRecord.Sensor -> {
                val activeBlock = activeSensorBlocks[
                    SensorKey(record.sample.sensorType, record.sample.accuracy)
                ]
                when {
                    // This must mirror addSensor. A new block costs 5 + 20 + 20 = 45 bytes there too,
                    // and a continuing sample costs 20.
                    activeBlock == null || activeBlock.samples.size >= MAX_SAMPLES_PER_BLOCK ->
                        BLOCK_ENVELOPE_BYTES + SENSOR_STREAM_HEADER_BYTES + SENSOR_SAMPLE_BYTES
                    // A sample continues a block only when its timestamp is 1 to MAX_UINT32 ns
                    // (about 4.29 s) after the block's last sample; an equal or earlier timestamp,
                    // or a longer gap, starts a new block.
                    record.sample.sensorTimestampNs - activeBlock.samples.last().sensorTimestampNs !in 1L..MAX_UINT32 ->
                        BLOCK_ENVELOPE_BYTES + SENSOR_STREAM_HEADER_BYTES + SENSOR_SAMPLE_BYTES
                    else -> SENSOR_SAMPLE_BYTES
                }
            }
            is SegmentRecord.Gps -> {
                // A new block costs an extra 7 bytes (5 for the envelope and 2 for the count).
                // Example: a first GPS fix with altitude only costs 17 + 4 + 7 = 28 bytes.
                gpsSampleBytes(record.sample) +
                    if (gpsBlocks.lastOrNull()?.size == MAX_SAMPLES_PER_BLOCK || gpsBlocks.isEmpty()) BLOCK_ENVELOPE_BYTES + COUNT_HEADER_BYTES else 0
            }
            is SegmentRecord.Orientation -> {
                ORIENTATION_SAMPLE_BYTES +
                    if (orientationBlocks.lastOrNull()?.size == MAX_SAMPLES_PER_BLOCK || orientationBlocks.isEmpty()) BLOCK_ENVELOPE_BYTES + COUNT_HEADER_BYTES else 0
            }
            is SegmentRecord.State -> {
                // A state event costs 13 bytes, or 20 when it opens a block.
                STATE_EVENT_BYTES +
                    if (stateBlocks.lastOrNull()?.size == MAX_SAMPLES_PER_BLOCK || stateBlocks.isEmpty()) BLOCK_ENVELOPE_BYTES + COUNT_HEADER_BYTES else 0
            }
        }

        /**
         * The calibration reserve is not included here; writeRecord adds it.
         */
        fun estimatedEncodedSize(metadata: SegmentMetadata, deviceId: String): Int =
            segmentHeaderBytes(metadata, deviceId) + encodedBodyBytes

        /**
         * extraBlocks come after all of this builder's blocks in the payload.
         */
        fun encode(
            metadata: SegmentMetadata,
            deviceId: String,
            extraBlocks: List<SegmentWireFormat.Block>
        ): ByteArray = SegmentWireFormat.encodeSegment(
            batchId = metadata.batchId,
            sessionId = metadata.sessionId,
            sequenceNumber = metadata.sequenceNumber,
            deviceId = deviceId,
            blocks = blocks() + extraBlocks
        )

        private fun addSensor(sample: SensorSample) {
            val key = SensorKey(sample.sensorType, sample.accuracy)
            val block = activeSensorBlocks[key]
            val continuousBlock = block != null &&
                block.samples.size < MAX_SAMPLES_PER_BLOCK &&
                sample.sensorTimestampNs - block.samples.last().sensorTimestampNs in 1L..MAX_UINT32
            if (continuousBlock) {
                block!!.samples += sample
                encodedBodyBytes += SENSOR_SAMPLE_BYTES
                return
            }
            val newBlock = SensorBlock(sample.sensorType, sample.accuracy, mutableListOf(sample))
            sensorBlocks += newBlock
            activeSensorBlocks[key] = newBlock
            encodedBodyBytes += BLOCK_ENVELOPE_BYTES + SENSOR_STREAM_HEADER_BYTES + SENSOR_SAMPLE_BYTES
        }

        private fun addGps(sample: GpsSample) {
            val lastBlock = gpsBlocks.lastOrNull()
            if (lastBlock == null || lastBlock.size == MAX_SAMPLES_PER_BLOCK) {
                gpsBlocks += mutableListOf(sample)
                encodedBodyBytes += BLOCK_ENVELOPE_BYTES + COUNT_HEADER_BYTES + gpsSampleBytes(sample)
            } else {
                lastBlock += sample
                encodedBodyBytes += gpsSampleBytes(sample)
            }
        }

        private fun addOrientation(sample: OrientationSample) {
            val lastBlock = orientationBlocks.lastOrNull()
            if (lastBlock == null || lastBlock.size == MAX_SAMPLES_PER_BLOCK) {
                orientationBlocks += mutableListOf(sample)
                encodedBodyBytes += BLOCK_ENVELOPE_BYTES + COUNT_HEADER_BYTES + ORIENTATION_SAMPLE_BYTES
            } else {
                lastBlock += sample
                encodedBodyBytes += ORIENTATION_SAMPLE_BYTES
            }
        }

        private fun addState(event: StateEvent) {
            val lastBlock = stateBlocks.lastOrNull()
            if (lastBlock == null || lastBlock.size == MAX_SAMPLES_PER_BLOCK) {
                stateBlocks += mutableListOf(event)
                encodedBodyBytes += BLOCK_ENVELOPE_BYTES + COUNT_HEADER_BYTES + STATE_EVENT_BYTES
            } else {
                lastBlock += event
                encodedBodyBytes += STATE_EVENT_BYTES
            }
        }

        /**
         * Emits blocks grouped by kind: sensor, GPS, orientation, then state, each group in
         * creation order.
         */
        private fun blocks(): List<SegmentWireFormat.Block> = buildList {
            sensorBlocks.forEach { add(SegmentWireFormat.sensorStream(it.samples)) }
            gpsBlocks.forEach { add(SegmentWireFormat.gpsStream(it)) }
            orientationBlocks.forEach { add(SegmentWireFormat.orientationStream(it)) }
            stateBlocks.forEach { add(SegmentWireFormat.stateEventsV2(it)) }
        }

        /**
         * Ids in insertion order across all state blocks.
         */
        fun stateEventIds(): List<String> = stateBlocks.flatten().map { it.eventId }

        /**
         * Example: a 36-character ASCII batchId and sessionId with a 16-character deviceId give 38
         * + 1 + 4 + 38 + 18 + 2 = 101 bytes.
         */
        private fun segmentHeaderBytes(metadata: SegmentMetadata, deviceId: String): Int =
            utfBytes(metadata.batchId) + VERSION_BYTES + SEQUENCE_BYTES + utfBytes(metadata.sessionId) +
                utfBytes(deviceId) + BLOCK_COUNT_BYTES

        /**
         * Counts UTF-8 bytes rather than characters, so "ł" counts as 2 bytes plus the 2-byte
         * length prefix.
         */
        private fun utfBytes(value: String): Int =
            value.toByteArray(Charsets.UTF_8).size + UTF_LENGTH_BYTES

        /**
         * Each optional field that is present adds 4 bytes; with all three present a sample costs
         * 17 + 12 = 29 bytes.
         */
        private fun gpsSampleBytes(sample: GpsSample): Int =
            GPS_FIXED_SAMPLE_BYTES +
                (if (sample.altitudeMeters != null) FLOAT_BYTES else 0) +
                (if (sample.speedMetersPerSecond != null) FLOAT_BYTES else 0) +
                (if (sample.bearingDegrees != null) FLOAT_BYTES else 0)
    }

    private companion object {
        const val TAG = "MnowSegmentWriter"
        const val MAX_BUFFERED_RECORDS = 4_096
        const val STOP_WAIT_MS = 5_000L
        const val STORAGE_QUOTA_CHECK_INTERVAL_MS = 30_000L
        const val STORAGE_RETRY_DELAY_MS = 1_000L
        /**
         * 65,535, the largest value the 2-byte count header can hold.
         */
        const val MAX_SAMPLES_PER_BLOCK = 0xFFFF
        const val VERSION_BYTES = 1
        const val SENSOR_STREAM_HEADER_BYTES = 20
        const val SENSOR_SAMPLE_BYTES = 20
        const val ORIENTATION_SAMPLE_BYTES = 20
        const val GPS_FIXED_SAMPLE_BYTES = 17
        /**
         * 13 bytes per state event.
         */
        const val STATE_EVENT_BYTES = 1 + 2 + 8 + 2
        const val FLOAT_BYTES = Float.SIZE_BYTES
        const val COUNT_HEADER_BYTES = Short.SIZE_BYTES
        const val SEQUENCE_BYTES = Int.SIZE_BYTES
        const val UTF_LENGTH_BYTES = Short.SIZE_BYTES
        const val BLOCK_COUNT_BYTES = Short.SIZE_BYTES
        const val MAX_UINT32 = 0xFFFF_FFFFL
        /**
         * 5 bytes: one byte plus a 4-byte int ahead of every block.
         */
        const val BLOCK_ENVELOPE_BYTES =
            Byte.SIZE_BYTES + Int.SIZE_BYTES
        const val CALIBRATION_BLOCK_RESERVE_BYTES = 1_744L
    }
}
