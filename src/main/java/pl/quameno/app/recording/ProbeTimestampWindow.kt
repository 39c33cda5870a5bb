package pl.quameno.app.recording

/**
 * Accumulates sensor event timestamps for the duration of one probe registration.
 *
 * The first event starts the window. Events within the warm-up period are counted but not kept;
 * events within the following measurement period are kept. The first event past the end
 * completes the window. No timing is inferred or corrected.
 */
internal class ProbeTimestampWindow(
    private val warmupNs: Long,
    private val measureNs: Long,
) {
    private val timestamps = ArrayList<Long>()
    private var startNs: Long? = null
    private var complete = false
    var receivedEvents = 0
        private set

    /**
     * Returns false after the measurement window is complete and the registration should stop.
     */
    fun add(timestampNs: Long): Boolean {
        receivedEvents++
        val start = startNs ?: timestampNs.also { startNs = it }
        // The window is anchored to the first event. An event exactly at the end is still kept;
        // only a later one completes the window.
        val end = start + warmupNs + measureNs

        // The closing event is counted in receivedEvents but never stored.
        if (timestampNs > end) {
            complete = true
            return false
        }
        // Warm-up events, and any earlier than the first, are counted and then dropped.
        if (timestampNs >= start + warmupNs) {
            timestamps += timestampNs
        }
        return true
    }

    fun measurement(): SamplingMeasurement? =
        SamplingMeasurement.fromTimestamps(timestamps.toLongArray())

    fun isComplete(): Boolean = complete
}
