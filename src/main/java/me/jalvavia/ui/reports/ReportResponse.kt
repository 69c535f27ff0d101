/*
 * Builds and synchronously executes a server report request, sending only the filters the chosen
 * report type uses and null for the rest. Date-range parameters arrive already formatted from the
 * caller, and the raw response is returned unchecked.
 */
package me.jalvavia.ui.reports

import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType

import retrofit2.Response

private fun reportResponse(
    vm: ReportsViewModel,
    reportType: ReportType,
    state: ReportsUiState,
    startDateParam: String?,
    endDateParam: String?
): Response<ApiResponse<ReportData>> {
    // Only DAILY sends a single date, in ISO_DATE format; it stays null when none is selected.
    val singleDateParam =
        if (reportType == ReportType.DAILY) state.singleDate?.format(DateTimeFormatter.ISO_DATE) else null
    val terminalParam = if (reportType.takesTerminal()) state.selectedTerminalId else null
    val contactParam = if (reportType == ReportType.CUSTOMER_TURNOVER) state.selectedContactId else null
    // Only the two per-user report types send the selected user.
    val userParam =
        if (reportType == ReportType.EMPLOYEE_TURNOVER || reportType == ReportType.SALES_BY_PRODUCTS_BY_CASHIER) {
            state.selectedUserId
        } else {
            null
        }
    val call = vm.invoiceService.getReport(
        reportType = reportType.apiValue,
        date = singleDateParam,
        startDate = startDateParam,
        endDate = endDateParam,
        posTerminalId = terminalParam,
        contactId = contactParam,
        userId = userParam,
    )
    // In offline mode the entire call is limited to 12 seconds.
    if (JalvaViaApplication.instance.terminalConfigStore.isOfflineModeEnabled) {
        call.timeout().timeout(12L, TimeUnit.SECONDS)
    }
    return call.execute()
}
