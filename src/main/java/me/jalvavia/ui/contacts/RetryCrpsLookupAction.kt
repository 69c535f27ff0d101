/*
 * Asks the view model to run the CRPS lookup again when it is invoked.
 */
package me.jalvavia.ui.contacts

internal class RetryCrpsLookupAction(
    private val viewModel: ContactFormViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.retryCrpsLookup()
    }
}
