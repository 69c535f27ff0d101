/*
 * Forwards a pull-to-refresh gesture to the view model's pullRefresh.
 */
package me.jalvavia.ui.invoices

internal class PullRefreshHandler(
    private val viewModel: InvoiceListViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.pullRefresh() }
}
