/*
 * Names the four screens that the settings flow can show.
 */
package pl.quameno.app.settings

internal enum class SettingsScreen {
    PIN,
    MENU,
    CHANGE_PIN,
    CONFIRM_CLEAR
}
