package me.jalvavia.ui.reports

import java.io.File

import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType

/**
 * Generates the PDF shown in the report preview.
 */
suspend fun ReportsViewModel.previewPdfFile(reportData: ReportData, reportType: ReportType): File =
    generateReportPdf(reportData, reportType)
