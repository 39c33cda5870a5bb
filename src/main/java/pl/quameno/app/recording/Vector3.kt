package pl.quameno.app.recording

import kotlin.math.sqrt

/** Wartość trójosiowa, np. średnia lub odchylenie standardowe akcelerometru, w osiach x, y, z. */
data class Vector3(
    val x: Double,
    val y: Double,
    val z: Double,
) {
    /** Długość euklidesowa; (3, 4, 0) daje 5. */
    fun norm(): Double = sqrt(x * x + y * y + z * z)

    /** Największa ze składowych. */
    fun max(): Double = maxOf(x, y, z)
}
