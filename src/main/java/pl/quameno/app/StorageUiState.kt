/*
 * Holds a snapshot of storage usage and segment counts; the defaults allow recording.
 */
package pl.quameno.app

data class StorageUiState(
    val usedFraction: Float = 0f,
    val deviceFreeBytes: Long = 0,
    val canRecord: Boolean = true,
    val pendingSegments: Int = 0,
    val problemSegments: Int = 0,
)
