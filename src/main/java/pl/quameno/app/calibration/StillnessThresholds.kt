/*
 * Groups default limits on accelerometer and gyroscope spread and drift, gravity tolerance, and
 * idle and vibration levels; each can be overridden.
 */
package pl.quameno.app.calibration

data class StillnessThresholds(
    val accelerometerStdMax: Double = 0.15,
    val gyroscopeStdMax: Double = 0.02,
    val accelerometerDriftMax: Double = 0.2,
    val gyroscopeDriftMax: Double = 0.02,
    val gravityTolerance: Double = 1.0,
    val quietAccelerometerStdMax: Double = 0.05,
    val idleAccelerometerStdMax: Double = 3.0,
    val idleGyroscopeStdMax: Double = 0.5,
    val vibrationAccelerometerStd: Double = 0.05,
)
