package pl.quameno.app

/**
 * Internal, so MnowRecordingService beside it can use these modes.
 */
internal enum class RecordingMode { LOCATION_ONLY, FULL }
