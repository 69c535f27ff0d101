/*
 * Loads the table's INVOICE documents with a blocking Retrofit execute call and returns the
 * unparsed response for the caller to check.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.remote.InvoiceService
import retrofit2.Response

/**
 * Only page one is requested, so a table holding 60 invoices yields just the 50 oldest.
 */
internal suspend fun InvoiceViewModel.fetchOpenInvoices(tm: TableModeContext): Response<ApiResponse<InvoiceService.InvoicesData>> {
        // INVOICE documents for this table, oldest first, with the table-dashboard enrichment.
        return invoiceService.getInvoices(
                page = 1,
                perPage = 50,
                invoiceType = "INVOICE",
                sortBy = "createdAt",
                order = "ASC",
                tableId = tm.tableId,
                enrichTableDashboard = "true"
            ).execute()
}
