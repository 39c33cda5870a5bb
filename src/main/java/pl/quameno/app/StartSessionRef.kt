/*
 * Wraps the view model's startSession call as a no-argument callback object.
 */
package pl.quameno.app

internal class StartSessionRef(
    private val viewModel: OperationalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startSession()
    }
}
