/*
 * Asks the view model to apply the CRPS prefill again when it is invoked.
 */
package me.jalvavia.ui.contacts

internal class ReapplyCrpsPrefillAction(
    private val viewModel: ContactFormViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.reapplyCrpsPrefill()
    }
}
