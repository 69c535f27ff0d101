/*
 * Ignores the incoming string and calls loadInvoices(true) to reload the list.
 */
package me.jalvavia.ui.invoices

private suspend fun InvoiceListViewModel.reloadInvoicesLambda(s: String) {
    loadInvoices(true)
}
