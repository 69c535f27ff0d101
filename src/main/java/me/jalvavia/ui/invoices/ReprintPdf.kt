/*
 * Private result of preparing a reprint PDF. Ready bundles the invoice, an optional company
 * snapshot, the print settings and the produced file; Failed carries only a message.
 */
package me.jalvavia.ui.invoices

import java.io.File

import me.jalvavia.data.model.invoice.CompanySnapshot
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.util.PrintSettings

/** Result of preparing a reprint PDF. */
private sealed interface ReprintPdf {
    class Ready(
        val invoice: InvoiceListResponse,
        val companySnapshot: CompanySnapshot?,
        val printSettings: PrintSettings,
        val file: File,
    ) : ReprintPdf

    class Failed(val message: String) : ReprintPdf
}
