/*
 * Forwards a clear-filters request to the invoice list view model.
 */
package me.jalvavia.ui.invoices

internal class ClearFiltersHandler(
    private val viewModel: InvoiceListViewModel,
) : () -> Unit {
    override fun invoke() { viewModel.clearFilters() }
}
