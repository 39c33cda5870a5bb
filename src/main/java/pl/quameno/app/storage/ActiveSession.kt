/*
 * Identifies a session by id and start time, and marks full recordings.
 */
package pl.quameno.app.storage

data class ActiveSession(
    val id: String,
    val startedAtMs: Long,
    val isFullRecording: Boolean
)
