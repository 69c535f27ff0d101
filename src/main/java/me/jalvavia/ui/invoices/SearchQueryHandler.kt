/*
 * Sends each change to the search text on to the view model.
 */
package me.jalvavia.ui.invoices

internal class SearchQueryHandler(
    private val viewModel: InvoiceListViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) { viewModel.setSearch(it) }
}
