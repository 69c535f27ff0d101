package me.jalvavia.util.printer

import android.util.Log
import com.bugsnag.android.Bugsnag
import java.io.File
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.storage.StorageMonitor

/**
 * Unlocked invoice printing logic.
 * Routes to ESC/POS text printing or PDF bitmap printing based on
 * the current implementation's capabilities and the storedUseEscPosPrinting setting.
 */
internal suspend fun ThermalPrinterService.printInvoiceUnlockedBody(
    receipt: Receipt,
    qrCodeSize: Int,
    pdfFile: File?,
    grayLevel: Int,
    onProgress: (current: Int, total: Int) -> Unit
): PrinterResult {
    // Compact snapshot of what actually reaches the printer. invType tells the
    // SUMMARY path apart from the others; the printer name lets us confirm the
    // decision branch below.
    val summaryRefs = receipt.summaryReferences?.size ?: 0
    val tableDiag = receipt.tableName ?: receipt.tableId?.let { "Sto $it" } ?: "none"
    // Customer order number, or the raw daily number marked invalid when there is none.
    val snap = receipt.invoiceSnapshot
    val orderNoDiag = snap?.customerOrderNumber()?.toString()
        ?: snap?.dailyOrderNumber?.let { "invalid($it)" }
        ?: "none"
    val lineItemCount = receipt.lineItems.size
    val hasFic = !receipt.fic.isNullOrBlank()
    val receiptCopy = receipt.isCopy
    val routedAt = receipt.routedPrint?.printedAt ?: "local"
    FileLogger.i(
        "ThermalPrinterService",
        "printInvoice content: inv=${receipt.invoiceNumber} invType=${receipt.invType} " +
        "lines=$lineItemCount hasFic=$hasFic copy=$receiptCopy table=$tableDiag " +
        "summaryRefs=$summaryRefs printedAt=$routedAt orderNo=$orderNoDiag " +
        "printer=${getPrinterName()}"
    )

    // Print-path anomaly (not returned — the receipt still prints): a non-zero
    // receipt without any line items prints an empty item table and PDV block.
    if (receipt.lineItems.isEmpty() && receipt.totalPriceWithVat.signum() > 0) {
        FileLogger.e(
            "ThermalPrinterService",
            "PRINT_CONTENT_ANOMALY inv=${receipt.invoiceNumber} — 0 line items on a non-zero receipt " +
                "(copy=${receipt.isCopy}) — the item table and the PDV block will print empty"
        )
        // Reporting failures are swallowed so telemetry can never stop the receipt from printing.
        try {
            Bugsnag.notify(RuntimeException("Receipt rendered with zero line items")) {
                it.addMetadata("print", "invoice", receipt.invoiceNumber ?: "-")
                it.addMetadata("print", "isCopy", receipt.isCopy)
                it.addMetadata("print", "invType", receipt.invType)
                true
            }
        } catch (_: Throwable) {
        }
    }

    // Lines without a VAT rate print without a rate and are left out of the PDV
    // block; only relevant when the business has tax enabled.
    val ratelessLines = receipt.lineItems.count { it.vatRate == null }
    // `!= false` treats a missing snapshot, company or flag as tax enabled, so rateless lines are
    // still reported then.
    val businessHasVat = receipt.invoiceSnapshot?.company?.taxEnabled != false
    if (ratelessLines > 0 && businessHasVat) {
        FileLogger.e(
            "ThermalPrinterService",
            "PRINT_CONTENT_ANOMALY inv=${receipt.invoiceNumber} — $ratelessLines of " +
                "${receipt.lineItems.size} line(s) have no VAT rate (copy=${receipt.isCopy} " +
                "status=${receipt.status}) — printed without a rate and left out of the PDV block"
        )
        // Copies only get the log line; only originals are sent to Bugsnag.
        if (!receipt.isCopy) {
            try {
                Bugsnag.notify(RuntimeException("Receipt line without a VAT rate")) {
                    it.addMetadata("print", "invoice", receipt.invoiceNumber ?: "-")
                    it.addMetadata("print", "isCopy", receipt.isCopy)
                    it.addMetadata("print", "invType", receipt.invType)
                    it.addMetadata("print", "status", receipt.status.name)
                    it.addMetadata("print", "ratelessLines", ratelessLines)
                    true
                }
            } catch (_: Throwable) {
            }
        }
    }

    // A SUMMARY receipt without IKOF references is suspicious: the table/summary
    // data was likely dropped before reaching the printer.
    val invTypeUp = receipt.invType.uppercase()
    // Uppercasing makes the match case-insensitive, so "summary" or "Summary" also trigger the
    // check.
    if (invTypeUp == "SUMMARY" && summaryRefs == 0) {
        FileLogger.w(
            "ThermalPrinterService",
            "Routed-print anomaly: SUMMARY ${receipt.invoiceNumber} has no IKOF references — table/summary data likely dropped upstream"
        )
        // Breadcrumb only, no full notify.
        try {
            Bugsnag.leaveBreadcrumb(
                "SUMMARY receipt printed without summaryReferences (inv=${receipt.invoiceNumber})"
            )
        } catch (_: Exception) {
        }
    }

    // Read printerImpl once so the capability check, the log and the ESC/POS call all use the same
    // implementation.
    val currentImpl = printerImpl
    // If the setting can't be read, this falls back to false, which means the PDF path.
    val useEscPos = try {
        JalvaViaApplication.instance.settingsManager.storedUseEscPosPrinting
    } catch (e: Exception) {
        Log.w("ThermalPrinterService", "Failed to get ESC/POS setting", e)
        false
    }
    // Logged as the string "null" when no implementation is set.
    val capPrinterName = currentImpl?.printerName ?: "null"
    val capSupportsEscPos = currentImpl?.supportsEscPos() ?: false
    Log.i("ThermalPrinterService",
        "=== ESC/POS Decision for invoice ${receipt.invoiceNumber} === " +
        "printer=$capPrinterName supportsEscPos=$capSupportsEscPos useEscPos=$useEscPos")

    // ESC/POS text path needs both: capable printer AND opted-in setting.
    // Otherwise print the PDF bitmap.
    return if (currentImpl != null && capSupportsEscPos && useEscPos) {
        Log.i("ThermalPrinterService",
            "Using ESC/POS text printing for invoice: ${receipt.invoiceNumber} " +
            "(${currentImpl.printerName}) reason=setting")
        val result = printInvoiceViaEscPos(receipt, qrCodeSize, currentImpl)
        // noteResult is called here only on the ESC/POS branch; the PDF branch returns
        // printPdfUnlocked's result directly.
        noteResult(result)
        result
    } else {
        // This branch is also reached when the printer supports ESC/POS but the setting is off. A
        // path whose file no longer exists counts the same as no PDF.
        if (pdfFile != null && pdfFile.exists()) {
            Log.i("ThermalPrinterService", "Using PDF bitmap printing for invoice: ${receipt.invoiceNumber}")
            val pdfWidth = getEffectivePaperWidth()
            printPdfUnlocked(pdfFile, pdfWidth, grayLevel, onProgress)
        } else {
            // No PDF exists and the text path isn't used: nothing can be printed.
            val storageCritical = StorageMonitor.isDiskCriticallyLow(context)
            // Checking disk state tells full storage apart from a PDF that was never produced. The
            // same flag picks both the log reason and the user message.
            val reason = if (storageCritical) "device storage is full" else "no PDF was produced"
            FileLogger.e(
                "ThermalPrinterService",
                "PRINT_UNAVAILABLE invoice=${receipt.invoiceNumber} — $reason (printer=$capPrinterName)"
            )
            try {
                Bugsnag.notify(RuntimeException("Receipt could not be printed: $reason")) {
                    it.addMetadata("print", "invoice", receipt.invoiceNumber ?: "-")
                    it.addMetadata("print", "printer", capPrinterName)
                    it.addMetadata("print", "diskLow", storageCritical)
                    true
                }
            } catch (_: Throwable) {
            }
            // The user sees a localized message, while the log and Bugsnag keep the English
            // reason.
            PrinterResult.Error(
                if (storageCritical)
                    "Memorija uređaja je puna — račun nije odštampan. Oslobodite prostor i pokušajte ponovo."
                else
                    "Štampanje nije uspjelo — dokument nije kreiran."
            )
        }
    }
}
