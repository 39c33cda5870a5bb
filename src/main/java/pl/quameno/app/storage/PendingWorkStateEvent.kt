/*
 * One state change event, with its id, time, state name and counter.
 */
package pl.quameno.app.storage

data class PendingWorkStateEvent(
    val eventId: String,
    val occurredAtMs: Long,
    val state: String,
    val stateChangeCounter: Long
)
