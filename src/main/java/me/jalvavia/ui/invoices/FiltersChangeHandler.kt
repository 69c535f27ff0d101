/*
 * Passes each changed set of invoice filters straight to the view model's setFilters.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceFilters

internal class FiltersChangeHandler(
    private val viewModel: InvoiceListViewModel,
) : (InvoiceFilters) -> Unit {
    override fun invoke(it: InvoiceFilters) { viewModel.setFilters(it) }
}
