/*
 * Asks the view model to undo the CRPS prefill when it is invoked.
 */
package me.jalvavia.ui.contacts

internal class UndoCrpsPrefillAction(
    private val viewModel: ContactFormViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.undoCrpsPrefill()
    }
}
