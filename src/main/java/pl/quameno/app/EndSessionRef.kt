/*
 * Wraps the view model's endSession call as a no-argument callback object.
 */
package pl.quameno.app

internal class EndSessionRef(
    private val viewModel: OperationalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.endSession()
    }
}
