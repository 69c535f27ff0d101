/*
 * Forwards the tab the user picks to the view model's selectTab.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceTab

internal class SelectTabHandler(
    private val viewModel: InvoiceListViewModel,
) : (InvoiceTab) -> Unit {
    override fun invoke(it: InvoiceTab) { viewModel.selectTab(it) }
}
