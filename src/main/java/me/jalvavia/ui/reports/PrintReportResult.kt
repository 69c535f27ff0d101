package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.util.printer.PrinterResult

/**
 * Prints a report on the thermal printer and returns the PrinterResult.
 */
suspend fun ReportsViewModel.printReportResult(reportData: ReportData, reportType: ReportType): PrinterResult =
    printReportInternal(reportData, reportType)
