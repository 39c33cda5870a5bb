/*
 * Derives interval statistics from a window of event timestamps: the median and 95th-percentile
 * spacing, the event rate and a count of gap intervals.
 */
package pl.quameno.app.recording

import kotlin.math.ceil

/**
 * Statistics of one probe window. An interval longer than [GAP_FACTOR] times the median interval
 * is counted as a gap.
 */
data class SamplingMeasurement(
    val eventCount: Int,
    val durationNs: Long,
    val medianIntervalNs: Long,
    val p95IntervalNs: Long,
    val effectiveHz: Double,
    val gapCount: Int,
) {
    val jitterRatio: Double
        get() = if (medianIntervalNs > 0L) p95IntervalNs.toDouble() / medianIntervalNs else Double.NaN

    companion object {
        private const val NANOSECONDS_PER_SECOND = 1_000_000_000.0
        const val GAP_FACTOR = 1.5

        fun fromTimestamps(timestampsNs: LongArray): SamplingMeasurement? {
            // Fewer than three timestamps give fewer than two intervals, so null is returned.
            if (timestampsNs.size < 3) return null
            val intervals = LongArray(timestampsNs.size - 1) { index ->
                timestampsNs[index + 1] - timestampsNs[index]
            }
            // Any repeated or backwards timestamp rejects the whole window, which also keeps the
            // duration positive for the rate division.
            if (intervals.any { it <= 0L }) return null
            val sorted = intervals.sortedArray()
            val eventCount = timestampsNs.size
            val duration = timestampsNs.last() - timestampsNs.first()
            val median = percentile(sorted, 0.5)
            val p95 = percentile(sorted, 0.95)
            // The rate counts intervals, not events: 11 timestamps 10 ms apart give 10 intervals
            // over 100 ms, so 100 Hz.
            return SamplingMeasurement(
                eventCount = eventCount,
                durationNs = duration,
                medianIntervalNs = median,
                p95IntervalNs = p95,
                effectiveHz = (intervals.size * NANOSECONDS_PER_SECOND) / duration,
                gapCount = intervals.count { it > median * GAP_FACTOR },
            )
        }

        private fun percentile(sorted: LongArray, fraction: Double): Long {
            // Nearest rank: with 10 intervals, 0.95 gives ceil(9.5)-1 = 9 and 0.5 gives index 4.
            val rank = ceil(sorted.size * fraction).toInt() - 1
            return sorted[rank.coerceIn(0, sorted.lastIndex)]
        }
    }
}
