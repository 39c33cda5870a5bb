package pl.quameno.app.settings

/** Tożsamość produkcyjna urządzenia: identyfikator i token. */
data class ProductionRegistration(val deviceId: String, val token: String)
