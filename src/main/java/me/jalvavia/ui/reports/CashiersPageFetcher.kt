/*
 * Blocking fetch of the requested cashiers page at 100 per page; the caller inspects the response.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.remote.InvoiceService

import retrofit2.Response

internal fun fetchCashiersPage(vm: ReportsViewModel, page: Int): Response<ApiResponse<InvoiceService.CashiersData>> =
    vm.invoiceService.getCashiers(page, 100).execute()
