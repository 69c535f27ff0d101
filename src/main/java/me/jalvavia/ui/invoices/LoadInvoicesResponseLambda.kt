/*
 * Builds a request for one page of 20 invoices from the search query, the tab's type rules and the
 * filters, then executes it synchronously.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceTab

private suspend fun InvoiceListViewModel.loadInvoicesResponseLambda(
    page: Int,
    tab: InvoiceTab,
    filters: me.jalvavia.data.model.invoice.InvoiceFilters,
    isOffline: Boolean
): retrofit2.Response<me.jalvavia.data.model.ApiResponse<me.jalvavia.data.remote.InvoiceService.InvoicesData>> {
    val call = invoiceService.getInvoices(
        page = page,
        perPage = 20,
        search = _searchQuery.value.ifBlank { null },
        invType = tab.invType,
        excludeInvType = tab.excludeInvType,
        startDate = filters.startDate,
        endDate = filters.endDate,
        posTerminalId = filters.posTerminalId,
        operatorCode = filters.operatorCode,
        paymentMethod = filters.paymentMethod,
        contactId = filters.contactId
    )
    // In offline mode the whole call is capped at 15 seconds; the limit has to be set before
    // execute().
    if (isOffline) {
        call.timeout().timeout(15, java.util.concurrent.TimeUnit.SECONDS)
    }
    return call.execute()
}
