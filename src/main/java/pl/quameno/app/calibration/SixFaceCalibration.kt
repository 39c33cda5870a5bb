/*
 * Derives per-axis accelerometer corrections from mean readings taken with the device resting on
 * each of its six faces. faceOf classifies a single mean vector by its dominant signed axis,
 * returning null for zero, NaN or tilted poses. compute needs a mean for every face and pairs
 * opposite faces per axis, returning null if any face is absent or any pair is inverted.
 */
package pl.quameno.app.calibration

import pl.quameno.app.recording.Vector3
import kotlin.math.abs

object SixFaceCalibration {
    /**
     * A face is identifiable only when the mean vector's strongest axis is
     * within ~15 degrees of that axis. This prevents diagonal poses from
     * being mistaken for a clean square calibration pose.
     */
    private const val MIN_ALIGNMENT = 0.9659

    fun faceOf(mean: Vector3): Face? {
        val norm = mean.norm()
        if (norm == 0.0 || norm.isNaN()) return null
        val values = doubleArrayOf(mean.x, mean.y, mean.z)
        val dominant = values.indices.maxBy { abs(values[it]) }
        // Example: (0, 0.5, 9.8) has norm about 9.813 and ratio 0.9987, so it passes; (7, 0, 7)
        // gives 0.707 and is rejected.
        if (abs(values[dominant]) / norm < MIN_ALIGNMENT) return null
        val sign = if (values[dominant] > 0.0) 1 else -1
        return Face.entries.single { it.axis == dominant && it.sign == sign }
    }

    fun compute(faceMeans: Map<Face, Vector3>, gravity: Double = STANDARD_GRAVITY): SixFaceCalibrationResult? {
        if (!faceMeans.keys.containsAll(Face.entries)) return null
        val x = axis(faceMeans, gravity, 0, Face.X_POSITIVE, Face.X_NEGATIVE) ?: return null
        val y = axis(faceMeans, gravity, 1, Face.Y_POSITIVE, Face.Y_NEGATIVE) ?: return null
        val z = axis(faceMeans, gravity, 2, Face.Z_POSITIVE, Face.Z_NEGATIVE) ?: return null
        return SixFaceCalibrationResult(x, y, z)
    }

    private fun axis(
        faceMeans: Map<Face, Vector3>,
        gravity: Double,
        index: Int,
        positive: Face,
        negative: Face,
    ): AxisCorrection? {
        val positiveValue = component(faceMeans.getValue(positive), index)
        val negativeValue = component(faceMeans.getValue(negative), index)
        if (positiveValue <= negativeValue) return null
        // Offset is the midpoint and scale maps the span to 2g; readings +10.0 and -9.6 with
        // gravity 9.80665 give offset 0.2 and scale about 1.00068.
        return AxisCorrection(
            (positiveValue + negativeValue) / 2.0,
            2.0 * gravity / (positiveValue - negativeValue),
        )
    }

    private fun component(vector: Vector3, index: Int): Double = when (index) {
        0 -> vector.x
        1 -> vector.y
        else -> vector.z
    }
}
