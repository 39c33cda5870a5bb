/*
 * Wraps the view model's clearUnsentData call as a no-argument callback object.
 */
package pl.quameno.app

internal class ClearUnsentDataRef(
    private val viewModel: OperationalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearUnsentData()
    }
}
