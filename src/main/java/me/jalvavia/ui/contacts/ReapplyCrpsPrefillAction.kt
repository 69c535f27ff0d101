package me.jalvavia.ui.contacts

/**
 * Delegates reapplying the CRPS prefill to the view model.
 */
private class ReapplyCrpsPrefillAction(
    private val viewModel: ContactFormViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.reapplyCrpsPrefill()
    }
}
