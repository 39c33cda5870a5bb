package pl.quameno.app.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Verdicts of the IMU capability probe: measurement window, sampling statistics and limits. */
class SensorProbeTest {
    @Test fun windowKeepsTheMeasurementPeriodAfterWarmUpAndEndsPastIt() {
        val window = ProbeTimestampWindow(warmupNs = 1_000, measureNs = 4_000)
        // The first event anchors the window at 10 000; warm-up ends at 11 000, measurement at 15 000.
        listOf(10_000L, 10_500, 11_000, 12_000, 13_000, 14_000, 15_000).forEach { assertTrue(window.add(it)) }
        assertFalse(window.isComplete())
        assertFalse(window.add(15_001))
        assertTrue(window.isComplete())
        assertEquals(8, window.receivedEvents)
        assertEquals(SamplingMeasurement(5, 4_000, 1_000, 1_000, 1_000_000.0, 0), window.measurement())
    }

    @Test fun samplingStatisticsUseNearestRankAndCountGaps() {
        // Nine 5 ms intervals and one 20 ms gap.
        val timestamps = LongArray(11) { it * 5_000_000L + if (it == 10) 15_000_000L else 0L }
        val measurement = SamplingMeasurement.fromTimestamps(timestamps)
        assertEquals(SamplingMeasurement(11, 65_000_000, 5_000_000, 20_000_000, 1e10 / 65_000_000, 1), measurement)
        assertEquals(4.0, measurement!!.jitterRatio, 0.0)
        // Fewer than three events, or a timestamp that does not advance, measure nothing.
        assertNull(SamplingMeasurement.fromTimestamps(longArrayOf(1, 2)))
        assertNull(SamplingMeasurement.fromTimestamps(longArrayOf(1, 2, 2)))
    }

    @Test fun limitIsNinetyPercentOfTheSlowestHealthySensorAndVerdictsFollow() {
        fun sensor(hz: Double?, failure: String? = null, minDelayUs: Int = 2_500, name: String? = "imu") =
            SensorCapability(1, name, "vendor", 1, minDelayUs, hz?.let { SamplingMeasurement(100, 1, 1, 1, it, 0) }, failure)
        fun report(accelerometer: SensorCapability, gyroscope: SensorCapability) =
            SensorCapabilityReport(0, "fp", 1, true, accelerometer, gyroscope)

        // 237.4 Hz × 0.9 = 213.66, down to 210; a failed sensor does not count.
        assertEquals(210, report(sensor(237.4), sensor(400.0)).stableLimitHz)
        assertEquals(360, report(sensor(100.0, failure = "timed_out"), sensor(400.0)).stableLimitHz)
        // 11 Hz floors to 0 Hz: no limit.
        assertNull(SensorCapabilityReport.stableLimitHz(sensor(11.0)))
        // Declared 400 Hz but held to about 200 Hz looks capped by Android; declared 200 Hz does not.
        assertTrue(report(sensor(198.0), sensor(400.0)).looksSystemCapped)
        assertFalse(report(sensor(198.0, minDelayUs = 5_000), sensor(400.0)).looksSystemCapped)
        // An absent gyroscope leaves the report complete; a present one without a measurement does not.
        val missing = sensor(null, failure = "sensor missing", name = null)
        assertTrue(report(sensor(200.0), missing).isComplete)
        assertEquals(180, report(sensor(200.0), missing).stableLimitHz)
        assertFalse(report(sensor(200.0), sensor(null, failure = "timed_out")).isComplete)
    }
}
