package pl.quameno.app

import pl.quameno.app.config.ButtonConfig

/**
 * Stan pracy kierowcy: cztery stany z etykietami do wyświetlenia.
 * Każdy stan jest widoczny tylko wtedy, gdy konfiguracja przycisków go włącza.
 */
enum class WorkState(val labelRes: Int) {
    LOADING(R.string.work_state_loading),
    DRIVING(R.string.work_state_driving),
    WAITING(R.string.work_state_waiting),
    UNLOADING(R.string.work_state_unloading);

    /** Widoczność stanu wynika z odpowiedniej flagi w konfiguracji przycisków. */
    fun isVisible(buttons: ButtonConfig): Boolean = when (this) {
        // The when has no else branch, so a new state will not compile until it maps to a button
        // flag.
        LOADING -> buttons.loading
        DRIVING -> buttons.driving
        WAITING -> buttons.waiting
        UNLOADING -> buttons.unloading
    }

    /**
     * Matching is exact and case-sensitive on the constant name: "DRIVING" matches, but "driving"
     * gives null.
     */
    companion object {
        /** Zwraca stan o podanej nazwie albo null, gdy takiego nie ma. */
        fun fromName(name: String): WorkState? =
            entries.firstOrNull { it.name == name }
    }
}
