/*
 * Rate-limits timestamps, accepting one only when at least minimumIntervalNs has passed since the
 * last accepted one.
 */
package pl.quameno.app.recording

class GpsSampleDebouncer(
    private val minimumIntervalNs: Long,
) {
    private var lastAcceptedNs: Long? = null

    fun accept(elapsedRealtimeNs: Long): Boolean {
        val lastAccepted = lastAcceptedNs
        // With a 1 s interval and the last fix accepted at 5.0 s, 5.4 s is rejected and 6.0 s is
        // accepted; a rejected fix leaves the baseline where it was.
        if (lastAccepted != null && elapsedRealtimeNs - lastAccepted < minimumIntervalNs) {
            return false
        }
        lastAcceptedNs = elapsedRealtimeNs
        return true
    }
}
