package pl.quameno.app.recording

/** Częstotliwości próbkowania sensorów, które można ustawić w konfiguracji, w Hz. */
val SUPPORTED_SAMPLING_HZ: Set<Int> = setOf(10, 30, 60, 120)
