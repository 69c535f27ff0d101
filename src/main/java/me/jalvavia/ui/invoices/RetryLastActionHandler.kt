/*
 * Asks the view model to retry the last action it recorded.
 */
package me.jalvavia.ui.invoices

internal class RetryLastActionHandler(
    private val viewModel: InvoiceListViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.retryLastAction() }
}
