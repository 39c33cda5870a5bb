package pl.quameno.app

/**
 * Private, so only code in this file can use these modes.
 */
private enum class RecordingMode { LOCATION_ONLY, FULL }
