/*
 * Reads a session's most recent work state from work_events. Callers can pass their own database
 * handle, for example to read inside a transaction.
 */
package pl.quameno.app.storage

import android.database.sqlite.SQLiteDatabase

/**
 * When two events share occurred_at_ms, the higher rowid wins; the result is null if the session
 * has no events.
 */
internal fun SessionStore.latestWorkState(sessionId: String, database: SQLiteDatabase = readableDatabase): String? =
    database.rawQuery(
        """
            SELECT work_state
            FROM work_events
            WHERE session_id = ?
            ORDER BY occurred_at_ms DESC, rowid DESC
            LIMIT 1
        """.trimIndent(),
        arrayOf(sessionId),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
