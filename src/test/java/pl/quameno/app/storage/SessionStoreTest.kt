/*
 * Checks SessionStore through the app's own instance. A session is started once, and state changes
 * are logged as work events only after startFullRecording. Each new state takes the next value of
 * the session's counter, and ending a session closes it for good. The second test writes a version
 * 4 database file before the store opens it, so the store's upgrade path runs on that file.
 */
package pl.quameno.app.storage

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.quameno.app.AppTestKit.app
import pl.quameno.app.RecordingTestKit

/** SessionStore: one active session, the state change counter, pending work events, ending a session, upgrades. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    /**
     * A getter, so each use reads the app's current store.
     */
    private val store get() = app.sessionStore

    /**
     * Runs raw SQL on the store's database and maps each row with read.
     */
    private fun <T> column(sql: String, read: (android.database.Cursor) -> T) = RecordingTestKit.query(store, sql, read = read)

    @Test fun stateChangesAreCountedOnlyInFullRecordingUntilTheSessionEnds() {
        val session = store.startSession(1_000, 5)
        // While a session is active, startSession returns it instead of making another.
        assertEquals(session, store.startSession(2_000, 6))
        // Before full recording, no state change is kept.
        assertFalse(store.recordWorkState(session.id, "DRIVING", "dev", 1_100, 10))
        assertTrue(store.startFullRecording(session.id))
        assertTrue(store.recordWorkState(session.id, "DRIVING", "dev", 1_100, 10))
        // Repeating the current state is not a change, and a session id that is not active is
        // refused.
        assertFalse(store.recordWorkState(session.id, "DRIVING", "dev", 1_200, 20))
        assertFalse(store.recordWorkState("other", "WAITING", "dev", 1_200, 20))
        assertTrue(store.recordWorkState(session.id, "WAITING", "dev", 1_300, 30))
        // Only the two accepted changes become events, counted 1 and 2.
        assertEquals(listOf(1L to "DRIVING", 2L to "WAITING"), store.unassignedWorkEvents(session.id).map { it.stateChangeCounter to it.state })

        // The counter is an unsigned 32-bit value: past it the store throws and keeps nothing.
        store.writableDatabase.execSQL("UPDATE sessions SET state_change_counter = 4294967295")
        assertThrows(StateChangeCounterOverflowException::class.java) { store.recordWorkState(session.id, "LOADING", "dev", 1_400, 40) }
        assertEquals(listOf(4_294_967_295L), column("SELECT state_change_counter FROM sessions") { it.getLong(0) })
        assertEquals(2, store.unassignedWorkEvents(session.id).size)

        assertTrue(store.endSession(session.id, 9_000))
        // A second end is refused and leaves the first end time, 9,000.
        assertFalse(store.endSession(session.id, 9_500))
        assertEquals(listOf("ENDED" to 9_000L), column("SELECT status, ended_at_ms FROM sessions") { it.getString(0) to it.getLong(1) })
        assertNull(store.activeSession())
        assertFalse(store.startFullRecording(session.id))
        assertFalse(store.recordWorkState(session.id, "LOADING", "dev"))
        // After an end, startSession makes a fresh session.
        assertNotEquals(session.id, store.startSession().id)
    }

    /** A version 4 database (work events keep a legacy vehicle id) is carried through every later step. */
    @Test fun version4DatabaseUpgrades() {
        // The file is created at the path the store opens, with its parent directory made first,
        // and is closed before the store touches it.
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mnow_poc.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE sessions (session_id TEXT PRIMARY KEY NOT NULL, started_at_ms INTEGER NOT NULL, elapsed_realtime_ns INTEGER NOT NULL DEFAULT 0, ended_at_ms INTEGER, status TEXT NOT NULL)")
            it.execSQL("CREATE TABLE work_events (event_id TEXT PRIMARY KEY NOT NULL, session_id TEXT NOT NULL, occurred_at_ms INTEGER NOT NULL, elapsed_realtime_ns INTEGER NOT NULL, work_state TEXT NOT NULL, device_id TEXT NOT NULL, legacy_vehicle_id TEXT, synced INTEGER NOT NULL DEFAULT 0)")
            it.execSQL("INSERT INTO sessions VALUES ('s', 1000, 0, NULL, 'ACTIVE')")
            it.execSQL("INSERT INTO work_events VALUES ('e', 's', 1100, 0, 'DRIVING', 'dev', 'truck', 0)")
            it.version = 4
        }
        // The session row comes through with its id and start time unchanged.
        assertEquals(ActiveSession("s", 1_000, true), store.activeSession())
        // The old event gets counter 1, and the upgraded session takes a new state without
        // startFullRecording being called.
        assertEquals(listOf(1L to "DRIVING"), store.unassignedWorkEvents("s").map { it.stateChangeCounter to it.state })
        assertTrue(store.recordWorkState("s", "WAITING", "dev"))
    }
}
