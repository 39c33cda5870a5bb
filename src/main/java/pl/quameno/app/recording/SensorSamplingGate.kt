/*
 * Remembers the last accepted timestamp for each sensor type. A new event passes only when at
 * least one period has elapsed since then. The first event of each type always passes.
 */
package pl.quameno.app.recording

/** Przerzedza zdarzenia sensora do zadanej częstotliwości próbkowania, osobno dla każdego typu. */
class SensorSamplingGate {
    private val lastAcceptedNs = mutableMapOf<Int, Long>()

    fun accept(sensorType: Int, timestampNs: Long, samplingHz: Int): Boolean {
        require(samplingHz in 1..MAX_MEASURED_SAMPLING_HZ) {
            "Nieobsługiwana częstotliwość próbkowania: $samplingHz Hz"
        }
        val previous = lastAcceptedNs[sensorType]
        // Ceiling division: 300 Hz gives 3,333,334 ns.
        val minimumPeriodNs = (NANOSECONDS_PER_SECOND + samplingHz - 1L) / samplingHz
        // Rejected events leave the reference unchanged, so spacing is measured from the last kept
        // event.
        if (previous != null && timestampNs - previous < minimumPeriodNs) return false
        lastAcceptedNs[sensorType] = timestampNs
        return true
    }

    private companion object {
        const val MAX_MEASURED_SAMPLING_HZ = 10_000
        const val NANOSECONDS_PER_SECOND = 1_000_000_000L
    }
}
