package pl.quameno.app.ui.components

/**
 * HeroKind is the category of a result hero: success, failure or target.
 */
enum class HeroKind { SUCCESS, FAILURE, TARGET }
