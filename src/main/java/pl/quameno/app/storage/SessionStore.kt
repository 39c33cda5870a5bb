/*
 * Keeps a local SQLite record of work sessions and of the work-state events logged in them, and
 * hands unsent events out in batches for syncing. startSession opens a session, startFullRecording
 * enables full recording for it, and endSession closes it. recordWorkState writes only while the
 * given session is the active one and has full recording on. Each event takes the next value of
 * its session's state_change_counter inside one transaction, so a session's events are numbered 1,
 * 2, 3 with no repeats. Unsent events are read with unassignedWorkEvents, tagged with a batch id
 * by assignWorkEventsToSegment, then flagged as synced by markWorkEventsAcknowledged.
 */
package pl.quameno.app.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import java.util.UUID

class SessionStore(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    /**
     * Runs each time the database is opened, before onCreate or onUpgrade, so every
     * work_events.session_id must point at an existing session row.
     */
    override fun onConfigure(database: SQLiteDatabase) {
        database.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * A fresh install builds the version 9 schema directly, so it has to match what the onUpgrade
     * steps produce from any older version.
     */
    override fun onCreate(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE sessions (
                session_id TEXT PRIMARY KEY NOT NULL,
                started_at_ms INTEGER NOT NULL,
                elapsed_realtime_ns INTEGER NOT NULL,
                ended_at_ms INTEGER,
                status TEXT NOT NULL,
                full_recording INTEGER NOT NULL DEFAULT 0,
                state_change_counter INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        database.execSQL(
            """
            CREATE TABLE work_events (
                event_id TEXT PRIMARY KEY NOT NULL,
                session_id TEXT NOT NULL,
                occurred_at_ms INTEGER NOT NULL,
                elapsed_realtime_ns INTEGER NOT NULL,
                work_state TEXT NOT NULL,
                device_id TEXT NOT NULL,
                state_change_counter INTEGER NOT NULL DEFAULT 0,
                segment_batch_id TEXT,
                synced INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(session_id) REFERENCES sessions(session_id)
            )
            """.trimIndent(),
        )
        createIndexes(database)
        // Partial unique index: rows with counter 0 may repeat within a session, but positive
        // counters must be unique per session, which backs recordWorkState against duplicate
        // numbering.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS work_events_session_state_counter ON work_events(session_id, state_change_counter) WHERE state_change_counter > 0")
    }

    /**
     * Every step whose threshold is above oldVersion runs, in order; upgrading from 5 runs the
     * steps for 6, 7, 8 and 9.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createIndexes(database)
        if (oldVersion < 3) {
            // Adding a NOT NULL column to a table that already has rows needs a default, so
            // existing rows get 0.
            database.execSQL("ALTER TABLE sessions ADD COLUMN elapsed_realtime_ns INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE work_events ADD COLUMN elapsed_realtime_ns INTEGER NOT NULL DEFAULT 0")
        }
        // Steps 4 and 5 rebuild work_events without segment_batch_id or state_change_counter, so
        // they must run before steps 7 and 8 add those columns back.
        if (oldVersion < 4) migrateWorkEventsToLegacyVehicleId(database)
        if (oldVersion < 5) migrateWorkEventsWithoutLegacyVehicleId(database)
        if (oldVersion < 6) {
            database.execSQL("ALTER TABLE sessions ADD COLUMN full_recording INTEGER NOT NULL DEFAULT 0")
            // Sessions already active at upgrade are switched to full recording, so
            // recordWorkState keeps accepting events for them.
            database.execSQL("UPDATE sessions SET full_recording = 1 WHERE status = 'ACTIVE'")
        }
        if (oldVersion < 7) {
            database.execSQL("ALTER TABLE work_events ADD COLUMN segment_batch_id TEXT")
        }
        if (oldVersion < 8) {
            database.execSQL("ALTER TABLE sessions ADD COLUMN state_change_counter INTEGER NOT NULL DEFAULT 0")
            database.execSQL("ALTER TABLE work_events ADD COLUMN state_change_counter INTEGER NOT NULL DEFAULT 0")
            // Numbers each event by its position in its session by occurred_at_ms, with ties
            // broken by rowid. Example: times 100, 200, 200 with rowids 5 and 6 for the two later
            // rows give counters 1, 2 and 3.
            database.execSQL(
                """
                UPDATE work_events SET state_change_counter = (
                    SELECT COUNT(*) FROM work_events AS earlier
                    WHERE earlier.session_id = work_events.session_id
                      AND (earlier.occurred_at_ms < work_events.occurred_at_ms
                        OR (earlier.occurred_at_ms = work_events.occurred_at_ms AND earlier.rowid <= work_events.rowid))
                )
                """.trimIndent(),
            )
            // The session counter is set to its highest event number so the next recordWorkState
            // continues from there; sessions with no events keep 0.
            database.execSQL(
                """
                UPDATE sessions SET state_change_counter = COALESCE(
                    (SELECT MAX(state_change_counter) FROM work_events WHERE work_events.session_id = sessions.session_id), 0
                )
                """.trimIndent(),
            )
        }
        if (oldVersion < 9) {
            // Created after the version 8 backfill, which gives distinct positive numbers per
            // session, so building the unique index does not hit existing duplicates.
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS work_events_session_state_counter ON work_events(session_id, state_change_counter) WHERE state_change_counter > 0")
        }
        // Throws IllegalStateException if the requested version is not the one the steps above
        // lead to.
        check(newVersion == DATABASE_VERSION) { "Nieobsługiwana wersja bazy: $newVersion" }
    }

    override fun onDowngrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any downgrade throws instead of changing the schema.
        error("Nieobsługiwane obniżenie wersji bazy z $oldVersion do $newVersion")
    }

    /**
     * Returns the single ACTIVE row, or null; the one_active_session index allows at most one such
     * row.
     */
    fun activeSession(): ActiveSession? {
        val database = readableDatabase
        database.rawQuery(
            "SELECT session_id, started_at_ms, full_recording FROM sessions WHERE status = ? LIMIT 1",
            arrayOf(STATUS_ACTIVE),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return ActiveSession(
                id = cursor.getString(0),
                startedAtMs = cursor.getLong(1),
                isFullRecording = cursor.getInt(2) != 0,
            )
        }
    }

    fun startSession(
        startedAtMs: Long = System.currentTimeMillis(),
        elapsedRealtimeNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): ActiveSession {
        // An active session that already exists is returned instead of a second one being created.
        activeSession()?.let { return it }
        val candidate = ActiveSession(UUID.randomUUID().toString(), startedAtMs, false)
        return try {
            val database = writableDatabase
            val values = ContentValues().apply {
                put("session_id", candidate.id)
                put("started_at_ms", candidate.startedAtMs)
                put("elapsed_realtime_ns", elapsedRealtimeNs)
                put("status", STATUS_ACTIVE)
                put("full_recording", 0)
            }
            database.insertOrThrow("sessions", null, values)
            candidate
        } catch (_: SQLiteConstraintException) {
            // If another caller inserted an active session between the check and the insert, the
            // unique index on ACTIVE status rejects this insert and the existing session is
            // returned instead.
            activeSession() ?: error("Nie można utworzyć aktywnej sesji")
        }
    }

    /**
     * True only when exactly one row matched, that is, the id names the current active session;
     * ended or unknown ids give false.
     */
    fun startFullRecording(sessionId: String): Boolean =
        writableDatabase.update(
            "sessions",
            ContentValues().apply { put("full_recording", 1) },
            "session_id = ? AND status = ?",
            arrayOf(sessionId, STATUS_ACTIVE),
        ) == 1

    /**
     * The status condition means a second call for the same session matches no row and returns
     * false, keeping the first ended_at_ms.
     */
    fun endSession(sessionId: String, endedAtMs: Long = System.currentTimeMillis()): Boolean {
        val rowsChanged = writableDatabase.update(
            "sessions",
            ContentValues().apply {
                put("status", STATUS_ENDED)
                put("ended_at_ms", endedAtMs)
            },
            "session_id = ? AND status = ?",
            arrayOf(sessionId, STATUS_ACTIVE),
        )
        return rowsChanged == 1
    }

    /**
     * Deletes every event not yet synced, including events already assigned to a batch, and
     * returns how many rows were removed.
     */
    fun clearUnsentWorkEvents(): Int =
        writableDatabase.delete(
            "work_events",
            "synced = 0",
            null,
        )

    /**
     * Returns false when the session is not active with full recording or when the state repeats
     * the latest one, and true after an event is inserted.
     */
    fun recordWorkState(
        sessionId: String,
        state: String,
        deviceId: String,
        occurredAtMs: Long = System.currentTimeMillis(),
        elapsedRealtimeNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): Boolean {
        val activeSession = activeSession()
        // Checked before the transaction opens; the status condition in the query below checks
        // again inside it.
        if (activeSession?.id != sessionId || !activeSession.isFullRecording) return false
        val database = writableDatabase
        database.beginTransaction()
        return try {
            val counter = database.rawQuery(
                "SELECT state_change_counter FROM sessions WHERE session_id = ? AND status = ?",
                arrayOf(sessionId, STATUS_ACTIVE),
            ).use { cursor ->
                if (!cursor.moveToFirst()) return false
                cursor.getLong(0) + 1L
            }
            // A state equal to the value latestWorkState returns for this session is not recorded,
            // and the counter stays unchanged.
            if (latestWorkState(sessionId, database) == state) return false
            // The exception skips setTransactionSuccessful, so the transaction is rolled back and
            // the stored counter stays at its maximum.
            if (counter > MAX_UINT32) throw StateChangeCounterOverflowException(sessionId)
            // Compare-and-set: the row matches only if the counter still holds the value read
            // above; for example, it reads 4 and writes 5 only where the stored value is 4.
            val rowsChanged = database.update(
                "sessions",
                ContentValues().apply { put("state_change_counter", counter) },
                "session_id = ? AND state_change_counter = ?",
                arrayOf(sessionId, (counter - 1).toString()),
            )
            check(rowsChanged == 1) { "Nie można atomowo zwiększyć licznika zmian stanu" }
            val event = ContentValues().apply {
                put("event_id", UUID.randomUUID().toString())
                put("session_id", sessionId)
                put("occurred_at_ms", occurredAtMs)
                put("elapsed_realtime_ns", elapsedRealtimeNs)
                put("work_state", state)
                put("device_id", deviceId)
                put("state_change_counter", counter)
                put("synced", 0)
            }
            // A duplicate positive counter for this session is rejected by the partial unique
            // index and throws, which also rolls back the counter increment.
            database.insertOrThrow("work_events", null, event)
            database.setTransactionSuccessful()
            true
        } finally {
            // endTransaction commits only after setTransactionSuccessful; early returns and
            // exceptions roll everything back.
            database.endTransaction()
        }
    }

    /**
     * Lists events that are unsynced and not in any batch, ordered by counter and then rowid, so
     * rows with equal counters keep insertion order.
     */
    fun unassignedWorkEvents(sessionId: String): List<PendingWorkStateEvent> {
        val database = readableDatabase
        database.rawQuery(
            """
            SELECT event_id, occurred_at_ms, work_state, state_change_counter FROM work_events
            WHERE session_id = ? AND synced = 0 AND segment_batch_id IS NULL
            ORDER BY state_change_counter ASC, rowid ASC
            """.trimIndent(),
            arrayOf(sessionId),
        ).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) add(PendingWorkStateEvent(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getLong(3)))
            }
        }
    }

    fun assignWorkEventsToSegment(batchId: String, eventIds: List<String>) {
        if (eventIds.isEmpty()) return
        // Builds one placeholder per id; three ids give "?,?,?", bound after batchId in the
        // argument array.
        val placeholders = eventIds.joinToString(",") { "?" }
        // The IS NULL condition leaves events already tagged with another batch untouched.
        writableDatabase.execSQL(
            "UPDATE work_events SET segment_batch_id = ? WHERE event_id IN ($placeholders) AND segment_batch_id IS NULL",
            arrayOf(batchId, *eventIds.toTypedArray()),
        )
    }

    /**
     * Flags every event of the batch as synced, so clearUnsentWorkEvents no longer deletes them.
     */
    fun markWorkEventsAcknowledged(batchId: String) {
        writableDatabase.update(
            "work_events",
            ContentValues().apply { put("synced", 1) },
            "segment_batch_id = ?",
            arrayOf(batchId),
        )
    }

    /**
     * IF NOT EXISTS lets this run on create, on upgrade from version 1, and after each table
     * rebuild without failing.
     */
    private fun createIndexes(database: SQLiteDatabase) {
        database.execSQL("CREATE INDEX IF NOT EXISTS work_events_session_time ON work_events(session_id, occurred_at_ms)")
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS one_active_session ON sessions(status) WHERE status = 'ACTIVE'")
    }

    /**
     * v4 przenosi vehicle_id do legacy_vehicle_id i odwzorowuje wcześniejsze
     * spolszczone wartości stanu na angielskie kody.
     */
    private fun migrateWorkEventsToLegacyVehicleId(database: SQLiteDatabase) {
        // The index would stay attached to the renamed table under the same name, so it is dropped
        // first to let createIndexes build it on the new table.
        database.execSQL("DROP INDEX IF EXISTS work_events_session_time")
        database.execSQL("ALTER TABLE work_events RENAME TO work_events_with_vehicle")
        database.execSQL(
            """
            CREATE TABLE work_events (
                event_id TEXT PRIMARY KEY NOT NULL,
                session_id TEXT NOT NULL,
                occurred_at_ms INTEGER NOT NULL,
                elapsed_realtime_ns INTEGER NOT NULL,
                work_state TEXT NOT NULL,
                device_id TEXT NOT NULL,
                legacy_vehicle_id TEXT,
                synced INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(session_id) REFERENCES sessions(session_id)
            )
            """.trimIndent(),
        )
        // The ELSE branch copies any state value outside the four listed ones unchanged.
        database.execSQL(
            """
            INSERT INTO work_events (event_id, session_id, occurred_at_ms, elapsed_realtime_ns, work_state, device_id, legacy_vehicle_id, synced)
            SELECT event_id, session_id, occurred_at_ms, elapsed_realtime_ns, CASE work_state WHEN 'ZAŁADUNEK' THEN 'LOADING' WHEN 'JAZDA' THEN 'DRIVING' WHEN 'PRZERWA' THEN 'WAITING' WHEN 'ROZŁADUNEK' THEN 'UNLOADING' ELSE work_state END, device_id, vehicle_id, synced
            FROM work_events_with_vehicle
            """.trimIndent(),
        )
        database.execSQL("DROP TABLE work_events_with_vehicle")
        createIndexes(database)
    }

    /**
     * The version 5 rebuild drops legacy_vehicle_id and copies every other column across
     * unchanged.
     */
    private fun migrateWorkEventsWithoutLegacyVehicleId(database: SQLiteDatabase) {
        database.execSQL("DROP INDEX IF EXISTS work_events_session_time")
        database.execSQL("ALTER TABLE work_events RENAME TO work_events_with_legacy_vehicle")
        database.execSQL(
            """
            CREATE TABLE work_events (
                event_id TEXT PRIMARY KEY NOT NULL,
                session_id TEXT NOT NULL,
                occurred_at_ms INTEGER NOT NULL,
                elapsed_realtime_ns INTEGER NOT NULL,
                work_state TEXT NOT NULL,
                device_id TEXT NOT NULL,
                synced INTEGER NOT NULL DEFAULT 0,
                FOREIGN KEY(session_id) REFERENCES sessions(session_id)
            )
            """.trimIndent(),
        )
        database.execSQL(
            """
            INSERT INTO work_events (event_id, session_id, occurred_at_ms, elapsed_realtime_ns, work_state, device_id, synced)
            SELECT event_id, session_id, occurred_at_ms, elapsed_realtime_ns, work_state, device_id, synced
            FROM work_events_with_legacy_vehicle
            """.trimIndent(),
        )
        database.execSQL("DROP TABLE work_events_with_legacy_vehicle")
        createIndexes(database)
    }

    private companion object {
        const val DATABASE_NAME = "mnow_poc.db"
        const val DATABASE_VERSION = 9
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_ENDED = "ENDED"
        /**
         * Largest value an unsigned 32-bit number can hold; recordWorkState refuses any counter
         * above it.
         */
        const val MAX_UINT32 = 0xFFFF_FFFFL
    }
}
