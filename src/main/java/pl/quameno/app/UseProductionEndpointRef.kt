/*
 * Wraps the view model's production-endpoint setter as a one-Boolean callback object.
 */
package pl.quameno.app

internal class UseProductionEndpointRef(
    private val viewModel: OperationalViewModel,
) : (Boolean) -> Unit {
    override fun invoke(useProduction: Boolean) {
        viewModel.setUseProductionEndpoint(useProduction)
    }
}
