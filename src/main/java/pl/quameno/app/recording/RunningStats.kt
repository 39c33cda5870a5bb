/*
 * Updates a count, mean and sum of squared deviations one value at a time, and merges another
 * accumulator's totals so separate runs combine without keeping values.
 */
package pl.quameno.app.recording

import kotlin.math.sqrt

/** Welford's online mean and variance. */
internal class RunningStats {
    var count = 0L
        private set
    private var mean = 0.0
    private var m2 = 0.0

    fun add(value: Double) {
        count++
        val delta = value - mean
        mean += delta / count
        // Pairs the old-mean delta with the new-mean deviation, keeping m2 the sum of squared
        // deviations.
        m2 += delta * (value - mean)
    }

    /** Merges the statistics of another accumulator into this one. */
    fun addAll(other: RunningStats) {
        if (other.count == 0L) return
        if (count == 0L) {
            count = other.count
            mean = other.mean
            m2 = other.m2
            return
        }
        val combined = count + other.count
        val delta = other.mean - mean
        mean += delta * other.count / combined
        m2 += other.m2 + delta * delta * count * other.count / combined
        count = combined
    }

    fun mean(): Double = if (count == 0L) Double.NaN else mean
    /**
     * Divides by count, so one value gives 0.
     */
    fun standardDeviation(): Double =
        if (count == 0L) Double.NaN else sqrt(m2 / count)
}
