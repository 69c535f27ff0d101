package me.jalvavia.ui.reports

import java.io.File

import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.printer.EscPosReportPrinter
import me.jalvavia.util.printer.PrinterResult

/**
 * Prints the report shown in the preview, either as ESC/POS commands
 * or from the previewed [pdfFile].
 */
suspend fun ReportsViewModel.printPreviewedPdfResult(pdfFile: File): PrinterResult {
    val printer = JalvaViaApplication.instance.thermalPrinter
    if (!printer.isAvailable()) return PrinterResult.Error("Štampač nije dostupan")
    // Status check before printing; an error result stops here.
    (printer.checkStatus() as? PrinterResult.Error)?.let { return it }
    // When the printer and the report type support ESC/POS, the commands are
    // built straight from ReportData; otherwise the PDF is printed as a raster.
    val reportType = _uiState.value.selectedReportType
    val reportData = _uiState.value.reportData
    // The ESC/POS path needs both the type and the data from the UI state. It ignores pdfFile and
    // prints from the current state instead.
    if (reportType != null && reportData != null &&
        printer.shouldUseEscPos() && EscPosReportPrinter.supports(reportType)
    ) {
        // If no commands are generated (null), execution falls through to PDF raster printing.
        EscPosReportPrinter()
            .generateReportCommands(
                reportData,
                reportType,
                settingsManager.storedPrintFontSize,
                settingsManager.storedPrintBoldness,
            )
            ?.let { return printer.printReportEscPos(it, reportType.apiValue) }
    }
    // This is logged only on the raster path, including after ESC/POS command generation returns
    // null.
    FileLogger.i(
        "ReportsViewModel",
        "printReport (preview) content: type=${reportType?.apiValue ?: "?"} path=pdf-raster escpos=${printer.shouldUseEscPos()}"
    )
    return printer.printPdf(pdfFile)
}
