/*
 * Keeps a local SQLite record of upload segments and moves each one through a set of statuses:
 * WRITING when created, READY once finalized, UPLOADING while claimed, then ACKNOWLEDGED, a retry
 * state or FAILED_PERMANENT. A producer calls createWriting and later markReady. An uploader calls
 * nextReady and markUploading, then one of markAcknowledged, markRetryable, markFailedPermanently
 * or deferUntilAuthenticated. Several of these transitions have a status condition in their WHERE
 * clause, so a row in an unexpected state is left unchanged. The recovery methods send rows stuck
 * in UPLOADING back to FAILED_RETRYABLE, and the count queries report the backlog.
 */
package pl.quameno.app.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.UUID

/**
 * SQLiteOpenHelper runs onCreate for a new database file and onUpgrade when it finds a stored
 * version below 3.
 */
class SegmentStore(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * Creates the full version 3 schema, including the columns that onUpgrade adds to older files,
     * so a fresh install never goes through onUpgrade.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE segments (
                batch_id TEXT PRIMARY KEY NOT NULL,
                session_id TEXT NOT NULL,
                sequence_number INTEGER NOT NULL,
                path TEXT NOT NULL,
                start_timestamp_ms INTEGER NOT NULL,
                end_timestamp_ms INTEGER NOT NULL DEFAULT 0,
                sample_count INTEGER NOT NULL DEFAULT 0,
                size_bytes INTEGER NOT NULL DEFAULT 0,
                checksum TEXT,
                status TEXT NOT NULL,
                retry_count INTEGER NOT NULL DEFAULT 0,
                next_retry_at_ms INTEGER,
                pending_at_ready INTEGER,
                created_at_ms INTEGER NOT NULL,
                last_upload_attempt_at_ms INTEGER,
                acknowledged_at_ms INTEGER
            )
            """.trimIndent(),
        )
        // This unique index makes a second row with the same session and sequence number fail, and
        // insertOrThrow in createWriting turns that failure into an exception.
        database.execSQL("CREATE UNIQUE INDEX segment_session_sequence ON segments(session_id, sequence_number)")
        database.execSQL("CREATE INDEX segment_status_created ON segments(status, created_at_ms)")
    }

    /**
     * Each step runs when the stored version is below that step's target, so a version 1 file gets
     * both columns in order; both columns are nullable, as in onCreate.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE segments ADD COLUMN next_retry_at_ms INTEGER")
        }
        if (oldVersion < 3) {
            database.execSQL("ALTER TABLE segments ADD COLUMN pending_at_ready INTEGER")
        }
    }

    // Assigns the next sequence number within the session and records the segment as WRITING.
    fun createWriting(sessionId: String, temporaryPath: String, startedAtMs: Long): SegmentMetadata {
        // MAX is NULL for a session with no rows, so COALESCE makes the first segment 1; if a
        // session already has sequences 1 to 3, the next one is 4.
        val sequence = readableDatabase
            .rawQuery(
                "SELECT COALESCE(MAX(sequence_number), 0) + 1 FROM segments WHERE session_id = ?",
                arrayOf(sessionId),
            ).use { cursor ->
                cursor.moveToFirst()
                cursor.getLong(0)
            }

        // The random UUID becomes the primary key that every later transition uses to find this
        // row.
        val metadata = SegmentMetadata(
            batchId = UUID.randomUUID().toString(),
            sessionId = sessionId,
            sequenceNumber = sequence,
            path = temporaryPath,
            startTimestampMs = startedAtMs,
            endTimestampMs = 0L,
            sampleCount = 0L,
            sizeBytes = 0L,
            checksum = null,
            status = SegmentStatus.WRITING,
            retryCount = 0,
            nextRetryAtMs = null,
            pendingAtReady = null,
        )

        // Only the columns without a default are written here; the timestamps, counts and size
        // take the schema default 0, and the nullable columns stay NULL, which matches the
        // returned metadata.
        writableDatabase.insertOrThrow("segments", null, ContentValues().apply {
            put("batch_id", metadata.batchId)
            put("session_id", metadata.sessionId)
            put("sequence_number", metadata.sequenceNumber)
            put("path", metadata.path)
            put("start_timestamp_ms", metadata.startTimestampMs)
            put("status", metadata.status.name)
            // created_at_ms is set to the start time, so nextReady orders the queue by when
            // writing began.
            put("created_at_ms", startedAtMs)
        })
        return metadata
    }

    /**
     * Returns the number of non-acknowledged segments, counted inside the same transaction, and
     * also stores that number on the row as pending_at_ready.
     */
    fun markReady(batchId: String, finalPath: String, endedAtMs: Long, sampleCount: Long, sizeBytes: Long, checksum: String): Int {
        val database = writableDatabase
        database.beginTransaction()
        return try {
            // The update matches only while the row is still WRITING, so a repeated call, or a
            // call after another transition, leaves the segment data unchanged.
            database.update("segments", ContentValues().apply {
                put("status", SegmentStatus.READY.name)
                put("path", finalPath)
                put("end_timestamp_ms", endedAtMs)
                put("sample_count", sampleCount)
                put("size_bytes", sizeBytes)
                put("checksum", checksum)
            }, "batch_id = ? AND status = ?", arrayOf(batchId, SegmentStatus.WRITING.name))
            // The count is taken after the status change and includes this segment; for example,
            // two earlier unsent segments give 3.
            val pending = pendingSegmentCount(database)
            // This update has no status condition, so pending_at_ready is written even when the
            // first update matched no row.
            database.update("segments", ContentValues().apply {
                put("pending_at_ready", pending)
            }, "batch_id = ?", arrayOf(batchId))
            database.setTransactionSuccessful()
            pending
        } finally {
            // If either update throws, setTransactionSuccessful is never reached, and
            // endTransaction rolls back both updates.
            database.endTransaction()
        }
    }

    /**
     * READY rows always qualify; retry rows qualify once next_retry_at_ms is at or before nowMs,
     * and a NULL time counts as 0, which means due now. Rows are ranked READY first, then
     * FAILED_RETRYABLE, then PROBLEM_RETRYING, and within a rank by oldest creation time and then
     * lowest sequence number. Returns null when nothing is due.
     */
    fun nextReady(nowMs: Long = System.currentTimeMillis()): SegmentMetadata? = readableDatabase
        .rawQuery(
            """
            SELECT * FROM segments
            WHERE status = ? OR (status IN (?, ?) AND COALESCE(next_retry_at_ms, 0) <= ?)
            ORDER BY CASE status WHEN ? THEN 0 WHEN ? THEN 1 ELSE 2 END, created_at_ms, sequence_number
            LIMIT 1
            """.trimIndent(),
            arrayOf(
                SegmentStatus.READY.name,
                SegmentStatus.FAILED_RETRYABLE.name,
                SegmentStatus.PROBLEM_RETRYING.name,
                nowMs.toString(),
                SegmentStatus.READY.name,
                SegmentStatus.FAILED_RETRYABLE.name,
            ),
        ).use { if (it.moveToFirst()) it.toMetadata() else null }

    /**
     * Returns the time until the earliest scheduled retry, clamped to 0 when it is overdue, or
     * null when no retry row has a time. MIN skips NULL times, so rows that nextReady treats as
     * due now do not count here.
     */
    fun nextRetryDelayMs(nowMs: Long = System.currentTimeMillis()): Long? = readableDatabase
        .rawQuery(
            "SELECT MIN(next_retry_at_ms) FROM segments WHERE status IN (?, ?)",
            arrayOf(SegmentStatus.FAILED_RETRYABLE.name, SegmentStatus.PROBLEM_RETRYING.name),
        ).use { cursor ->
            cursor.moveToFirst()
            if (cursor.isNull(0)) null else (cursor.getLong(0) - nowMs).coerceAtLeast(0)
        }

    /**
     * Works as a claim: only READY or retry rows move to UPLOADING, and the result is true only
     * when exactly this row changed. The attempt time set here is the start of the lease that
     * recoverStaleUploads checks.
     */
    fun markUploading(batchId: String): Boolean = writableDatabase.update(
        "segments",
        ContentValues().apply {
            put("status", SegmentStatus.UPLOADING.name)
            put("last_upload_attempt_at_ms", System.currentTimeMillis())
        },
        "batch_id = ? AND status IN (?, ?, ?)",
        arrayOf(batchId, SegmentStatus.READY.name, SegmentStatus.FAILED_RETRYABLE.name, SegmentStatus.PROBLEM_RETRYING.name),
    ) == 1

    /**
     * Puts an UPLOADING row back to READY with no retry time and without increasing retry_count; a
     * row in any other status is left as it is.
     */
    fun deferUntilAuthenticated(batchId: String) {
        writableDatabase.update("segments", ContentValues().apply {
            put("status", SegmentStatus.READY.name)
            putNull("next_retry_at_ms")
        }, "batch_id = ? AND status = ?", arrayOf(batchId, SegmentStatus.UPLOADING.name))
    }

    /**
     * There is no status condition, so the row becomes ACKNOWLEDGED, with the current time,
     * whatever its status was.
     */
    fun markAcknowledged(batchId: String) = updateStatus(
        batchId,
        SegmentStatus.ACKNOWLEDGED,
        ContentValues().apply { put("acknowledged_at_ms", System.currentTimeMillis()) },
    )

    /**
     * The count is read only for a row still in UPLOADING; in any other status the method changes
     * nothing.
     */
    fun markRetryable(batchId: String, nextRetryAtMs: Long) {
        val nextCount = readableDatabase
            .rawQuery(
                "SELECT retry_count FROM segments WHERE batch_id = ? AND status = ?",
                arrayOf(batchId, SegmentStatus.UPLOADING.name),
            )
            .use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) + 1 else return }
        // With a threshold of 5, retries 1 to 4 give FAILED_RETRYABLE, and the fifth and later
        // retries give PROBLEM_RETRYING.
        val enteringProblemState = nextCount >= RETRIES_BEFORE_PROBLEM

        // The UPLOADING condition is checked again, so a row whose status changed after the read
        // is not overwritten.
        writableDatabase.update("segments", ContentValues().apply {
            put(
                "status",
                if (enteringProblemState) SegmentStatus.PROBLEM_RETRYING.name else SegmentStatus.FAILED_RETRYABLE.name,
            )
            put("retry_count", nextCount)
            put(
                "next_retry_at_ms",
                if (enteringProblemState) {
                    // In the problem state the retry waits at least five minutes; for example, a
                    // requested time 30 s from now becomes now plus 300000 ms.
                    maxOf(nextRetryAtMs, System.currentTimeMillis() + PROBLEM_RETRY_DELAY_MS)
                } else {
                    nextRetryAtMs
                },
            )
        }, "batch_id = ? AND status = ?", arrayOf(batchId, SegmentStatus.UPLOADING.name))
    }

    /**
     * Like markAcknowledged, this sets the status without checking the current one.
     */
    fun markFailedPermanently(batchId: String) = updateStatus(batchId, SegmentStatus.FAILED_PERMANENT)

    // Moves every segment left in UPLOADING back to the retry queue without a retry delay.
    fun recoverInterruptedUploads() {
        // Unlike recoverStaleUploads, this ignores the lease time, so it also takes back uploads
        // that started only moments ago.
        writableDatabase.execSQL(
            "UPDATE segments SET status = ?, next_retry_at_ms = NULL WHERE status = ?",
            arrayOf(SegmentStatus.FAILED_RETRYABLE.name, SegmentStatus.UPLOADING.name),
        )
    }

    /**
     * Moves UPLOADING rows whose last attempt is at least the lease length old, or was never
     * recorded, to FAILED_RETRYABLE, due at nowMs. For example, nowMs 1000000 gives a cutoff of
     * 700000. Returns the number of rows moved.
     */
    fun recoverStaleUploads(nowMs: Long = System.currentTimeMillis()): Int = writableDatabase.update(
        "segments",
        ContentValues().apply {
            put("status", SegmentStatus.FAILED_RETRYABLE.name)
            put("next_retry_at_ms", nowMs)
        },
        "status = ? AND COALESCE(last_upload_attempt_at_ms, 0) <= ?",
        arrayOf(SegmentStatus.UPLOADING.name, (nowMs - UPLOAD_LEASE_MS).toString()),
    )

    fun hasUploadingSegments(): Boolean = readableDatabase
        .rawQuery("SELECT 1 FROM segments WHERE status = ? LIMIT 1", arrayOf(SegmentStatus.UPLOADING.name))
        .use { it.moveToFirst() }

    /**
     * Clears every row outside ACKNOWLEDGED, PROBLEM_RETRYING and FAILED_PERMANENT, which includes
     * WRITING, READY, UPLOADING and FAILED_RETRYABLE rows. A row is deleted only if its file is
     * already gone or was deleted, and the method returns the number of rows removed.
     */
    fun clearUnsentSegments(): Int {
        val removedIds = readableDatabase
            .rawQuery(
                "SELECT batch_id, path FROM segments WHERE status NOT IN (?, ?, ?)",
                arrayOf(
                    SegmentStatus.ACKNOWLEDGED.name,
                    SegmentStatus.PROBLEM_RETRYING.name,
                    SegmentStatus.FAILED_PERMANENT.name,
                ),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(0) to cursor.getString(1))
                    }
                }
            }
                .filter { (_, path) -> File(path).let { !it.exists() || it.delete() } }
                .map { (batchId, _) -> batchId }
        // Returning early avoids building an empty IN () clause.
        if (removedIds.isEmpty()) return 0

        // Builds one placeholder per id; for example, three ids give "?,?,?".
        val placeholders = removedIds.joinToString(",") { "?" }
        return writableDatabase.delete("segments", "batch_id IN ($placeholders)", removedIds.toTypedArray())
    }

    /**
     * Counts every row that is not ACKNOWLEDGED, including rows still being written.
     */
    fun pendingSegmentCount(): Int = pendingSegmentCount(readableDatabase)

    /**
     * Counts the rows that need attention: those in PROBLEM_RETRYING or FAILED_PERMANENT.
     */
    fun problemSegmentCount(): Int = readableDatabase
        .rawQuery(
            "SELECT COUNT(*) FROM segments WHERE status IN (?, ?)",
            arrayOf(SegmentStatus.PROBLEM_RETRYING.name, SegmentStatus.FAILED_PERMANENT.name),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Takes the database as a parameter so that markReady can count inside its own transaction.
     */
    private fun pendingSegmentCount(database: SQLiteDatabase): Int = database
        .rawQuery(
            "SELECT COUNT(*) FROM segments WHERE status != ?",
            arrayOf(SegmentStatus.ACKNOWLEDGED.name),
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }

    /**
     * Adds the status to any values the caller passes and updates by batch id, without checking
     * the current status.
     */
    private fun updateStatus(batchId: String, status: SegmentStatus, values: ContentValues = ContentValues()) {
        values.put("status", status.name)
        writableDatabase.update("segments", values, "batch_id = ?", arrayOf(batchId))
    }

    /**
     * Columns that must exist are read with getColumnIndexOrThrow. The two columns added by
     * upgrades become null when they are absent or NULL, and an unknown status text makes valueOf
     * throw.
     */
    private fun Cursor.toMetadata() = SegmentMetadata(
        batchId = getString(getColumnIndexOrThrow("batch_id")),
        sessionId = getString(getColumnIndexOrThrow("session_id")),
        sequenceNumber = getLong(getColumnIndexOrThrow("sequence_number")),
        path = getString(getColumnIndexOrThrow("path")),
        startTimestampMs = getLong(getColumnIndexOrThrow("start_timestamp_ms")),
        endTimestampMs = getLong(getColumnIndexOrThrow("end_timestamp_ms")),
        sampleCount = getLong(getColumnIndexOrThrow("sample_count")),
        sizeBytes = getLong(getColumnIndexOrThrow("size_bytes")),
        checksum = getString(getColumnIndexOrThrow("checksum")),
        status = SegmentStatus.valueOf(getString(getColumnIndexOrThrow("status"))),
        retryCount = getInt(getColumnIndexOrThrow("retry_count")),
        nextRetryAtMs = getColumnIndex("next_retry_at_ms")
            .takeIf { it >= 0 && !isNull(it) }
            ?.let(::getLong),
        pendingAtReady = getColumnIndex("pending_at_ready")
            .takeIf { it >= 0 && !isNull(it) }
            ?.let(::getInt),
    )

    private companion object {
        const val DATABASE_NAME = "mnow_segments.db"
        const val DATABASE_VERSION = 3
        // This is the lease length after which recoverStaleUploads treats an UPLOADING row as
        // stale.
        const val UPLOAD_LEASE_MS = 5 * 60_000L
        // This is the retry count at which markRetryable switches a row to PROBLEM_RETRYING.
        const val RETRIES_BEFORE_PROBLEM = 5
        const val PROBLEM_RETRY_DELAY_MS = 5 * 60_000L
    }
}
