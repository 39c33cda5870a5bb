/*
 * Wraps the startup flow's afterImuTest call as a no-argument callback object.
 */
package pl.quameno.app

import pl.quameno.app.ui.flow.StartupFlow

internal class AfterImuTestRef(
    private val flow: StartupFlow,
) : () -> Unit {
    override fun invoke() = flow.afterImuTest()
}
