/*
 * When the administrator setting to always send location is on, this runs the activity's location
 * permission chain and then turns on the view model's always-send flag.
 */
package pl.quameno.app

import pl.quameno.app.config.AppConfig
import pl.quameno.app.settings.AdministratorSettings

internal class AlwaysSendLocationLambda(
    private val administratorSettings: AdministratorSettings,
    private val activity: MainActivity,
    private val config: AppConfig,
    private val model: OperationalViewModel,
) : () -> Unit {
    override fun invoke() {
        if (administratorSettings.alwaysSendLocation()) {
            activity.requestLocationPermissionThen(config) { model.setAlwaysSendLocation(true) }
        }
    }
}
