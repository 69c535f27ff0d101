/*
 * Adapts InvoiceListViewModel.refresh into a plain () -> Unit callback for UI code.
 */
package me.jalvavia.ui.invoices

private class RefreshAction(private val viewModel: InvoiceListViewModel): () -> Unit {
    override fun invoke() = viewModel.refresh()
}
