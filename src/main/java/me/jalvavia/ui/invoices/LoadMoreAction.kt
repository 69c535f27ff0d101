/*
 * Asks the view model to load the next page of invoices.
 */
package me.jalvavia.ui.invoices

internal class LoadMoreAction(
    private val viewModel: InvoiceListViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.loadMore() }
}
