package pl.quameno.app.storage

/** Licznik zmian stanu sesji przekroczył górne ograniczenie. */
class StateChangeCounterOverflowException(sessionId: String) :
    IllegalStateException("Przepełniony licznik zmian stanu w sesji $sessionId")
