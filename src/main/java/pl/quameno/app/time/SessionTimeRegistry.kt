package pl.quameno.app.time

import java.util.concurrent.ConcurrentHashMap

/**
 * SessionTimeRegistry remembers, per Session id, the [SessionTimeReference]
 * captured for that Session.
 *
 * Process-local only — entries do not survive process death.
 *
 * Thread-safe via [ConcurrentHashMap].
 */
object SessionTimeRegistry {
    private val references = ConcurrentHashMap<String, SessionTimeReference>()

    fun remember(sessionId: String, reference: SessionTimeReference) {
        // A second remember for the same id replaces the earlier reference.
        references[sessionId] = reference
    }

    /**
     * Null when the id was never remembered or has been forgotten.
     */
    fun get(sessionId: String): SessionTimeReference? = references[sessionId]

    fun forget(sessionId: String) {
        references.remove(sessionId)
    }
}
