/*
 * Hands the page and its tab to mergeWithLocalInvoices and returns whatever list it produces.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab

private suspend fun InvoiceListViewModel.mergedListLambda(
    list: List<InvoiceListResponse>,
    tab: InvoiceTab
) = mergeWithLocalInvoices(list, tab)
