/*
 * Forwards a sync retry for the invoice with the given id.
 */
package me.jalvavia.ui.invoices

internal class RetryInvoiceSyncAction(
    private val viewModel: InvoiceListViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) { viewModel.retryInvoiceSync(id) }
}
