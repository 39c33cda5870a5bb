/*
 * Holds one immutable snapshot of the operational screen's state: the session, the selected state
 * name, storage, and the recording and time-sync flags.
 */
package pl.quameno.app

import pl.quameno.app.storage.ActiveSession

/**
 * The defaults describe a screen that is still loading, with no session and nothing recording.
 */
data class OperationalUiState(
    val activeSession: ActiveSession? = null,
    val selectedStateName: String? = null,
    val storage: StorageUiState = StorageUiState(),
    val isLoading: Boolean = true,
    val isFullRecording: Boolean = false,
    val isSynchronizingTime: Boolean = false,
    val timeSyncFailed: Boolean = false,
    val isProductionTokenConfigured: Boolean = false,
    val recordingStartedAtMs: Long? = null,
)
