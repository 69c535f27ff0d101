/*
 * Suspends while the view model builds a report locally from the UI state.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType

private suspend fun localReport(
    vm: ReportsViewModel,
    type: ReportType,
    state: ReportsUiState,
): ReportData? = vm.buildLocalReport(type, state)
