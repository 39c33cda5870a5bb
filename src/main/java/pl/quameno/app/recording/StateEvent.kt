/*
 * Immutable record tying a WorkState to its wall-clock time, identifier and change counter.
 */
package pl.quameno.app.recording

import pl.quameno.app.WorkState

data class StateEvent(
    val eventId: String,
    val wallClockMs: Long,
    val state: WorkState,
    val stateChangeCounter: Long
)
