/*
 * Byte limits for sensor storage and the free-space reserve, plus target segment size and maximum
 * segment duration.
 */
package pl.quameno.app.config

data class StorageConfig(
    val maxSensorStorageBytes: Long,
    val reserveFreeSpaceBytes: Long,
    val targetSegmentBytes: Long,
    val maxSegmentDurationMs: Long,
)
