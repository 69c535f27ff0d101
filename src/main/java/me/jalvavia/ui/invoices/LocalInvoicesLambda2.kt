/*
 * Forwards the tab unchanged to loadLocalInvoices and returns its result.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceTab

private suspend fun InvoiceListViewModel.localInvoicesLambda2(it: InvoiceTab) =
    loadLocalInvoices(it)
