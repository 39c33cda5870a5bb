package pl.quameno.app.recording

/**
 * Aktualny opis możliwości jednego czujnika: to, co deklaruje Android, oraz
 * to, co udało się zmierzyć w konkretnym urządzeniu.
 */
data class SensorCapability(
    val sensorType: Int,
    val name: String?,
    val vendor: String?,
    val version: Int?,
    val minDelayUs: Int?,
    val measurement: SamplingMeasurement?,
    val failure: String?,
) {
    /**
     * Zero or negative minDelay gives null; otherwise 2500 µs gives 400 Hz.
     */
    val declaredMaxHz: Double?
        get() = minDelayUs
            ?.takeIf { it > 0 }
            ?.let { MICROSECONDS_PER_SECOND / it }

    /**
     * Czujnik deklaruje więcej niż systemowy limit (z 10% zapasem),
     * a zmierzona częstotliwość tego limitu nie przekroczyła.
     */
    fun looksSystemCapped(): Boolean {
        val declared = declaredMaxHz ?: return false
        val measured = measurement ?: return false
        // Both checks use 220 Hz: 400 Hz declared with 198 Hz measured counts as capped.
        return declared > SYSTEM_CAP_HZ * 1.1 &&
            measured.effectiveHz <= SYSTEM_CAP_HZ * 1.1
    }

    companion object {
        const val SYSTEM_CAP_HZ = 200.0
        private const val MICROSECONDS_PER_SECOND = 1_000_000.0
    }
}
