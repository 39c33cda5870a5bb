/*
 * Four Boolean flags, one each for loading, driving, waiting and unloading.
 */
package pl.quameno.app.config

data class ButtonConfig(
    val loading: Boolean,
    val driving: Boolean,
    val waiting: Boolean,
    val unloading: Boolean,
)
