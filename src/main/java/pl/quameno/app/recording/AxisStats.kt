/*
 * Keeps streaming statistics for each of three axes, widening every float sample to double and
 * updating x, y and z together.
 */
package pl.quameno.app.recording

/**
 * Streaming statistics for one three-axis signal.
 */
internal class AxisStats {
    val x = RunningStats()
    val y = RunningStats()
    val z = RunningStats()

    /**
     * The count is read from the x axis alone, which relies on add and addAll always updating all
     * three axes together.
     */
    val count: Long get() = x.count

    fun add(sampleX: Float, sampleY: Float, sampleZ: Float) {
        x.add(sampleX.toDouble())
        y.add(sampleY.toDouble())
        z.add(sampleZ.toDouble())
    }

    fun addAll(other: AxisStats) {
        x.addAll(other.x)
        y.addAll(other.y)
        z.addAll(other.z)
    }

    fun mean() = Vector3(x.mean(), y.mean(), z.mean())

    fun standardDeviation() = Vector3(
        x.standardDeviation(),
        y.standardDeviation(),
        z.standardDeviation()
    )
}
