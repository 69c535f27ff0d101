package me.jalvavia.data.sales

import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.remote.ReceiptPrintedAtSourcePayload
import me.jalvavia.ui.sales.compose.SaleDialogPrint
import me.jalvavia.util.InvoicePdfGenerator
import me.jalvavia.util.PrintSettings
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.printer.PrinterConditionState
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.toCondition

/**
 * Prints routed receipts on the terminal that is the routing source, and prints
 * confirmed sale receipts directly. Every job is persisted to the print queue before
 * it is rendered. Only [RoutedPrintOutcome.Printed] means the receipt reached paper.
 */
object RoutedReceiptPrinter {

    private const val TAG = "RoutedReceiptPrinter"

    /**
     * Render and (if this device is the routed source) print the docket.
     *
     * [RoutedPrintOutcome.Printed] fires only when [InvoicePdfGenerator] handed the
     * PDF to [ThermalPrinterService.printInvoice] AND that call returned
     * [PrinterResult.Success]. The availability check alone is not counted as printed.
     */
    suspend fun printIfSource(routing: RoutingStatusResponse): RoutedPrintOutcome {
        // The match is exact and case-sensitive. Any other value, including null, means another
        // terminal prints.
        if (routing.printedAt != "source") return RoutedPrintOutcome.NotHere
        val invoice = routing.invoiceForLocalPrint ?: return RoutedPrintOutcome.NotHere
        val app = JalvaViaApplication.getInstance()
        // Print each correlation id only once.
        if (app.getRoutedPrintMarkers().hasPrinted(routing.correlationId)) {
            FileLogger.i(
                TAG, "Routed source-print dedup hit for corrId=${routing.correlationId} — skipped"
            )
            return RoutedPrintOutcome.NotHere
        }
        // This is declared outside the try so the catch block can release the row and report
        // whether it was persisted. It stays null if enqueue failed or threw.
        var persistedQueueId: Long? = null
        try {
            val receipt = invoice.toRoutedSourcePrintReceipt(routing)

            // Blank-payload guard: a receipt without line items is still printed, but it is
            // logged and reported to Bugsnag with the receipt shape.
            val lineCount = receipt.lineItems.size
            val total = receipt.totalPriceWithVat
            if (lineCount == 0) {
                FileLogger.w(
                    TAG,
                    "BLANK PAYLOAD: ${receipt.invoiceNumber} invType=${receipt.invType} " +
                        "lines=$lineCount total=$total (corrId=${routing.correlationId})"
                )
                // A failure inside Bugsnag must not abort the print. Returning true from the
                // callback lets the event be sent.
                runCatching {
                    Bugsnag.notify(Exception("ROUTED_SOURCE_PRINT_BLANK_PAYLOAD")) { e ->
                        e.severity = Severity.WARNING
                        e.addMetadata("routedPrint", "correlationId", routing.correlationId)
                        e.addMetadata("routedPrint", "invoiceNumber", receipt.invoiceNumber)
                        e.addMetadata("routedPrint", "invType", receipt.invType)
                        e.addMetadata("routedPrint", "ikof", routing.ikof ?: invoice.montenegroInvoice?.ikof)
                        e.addMetadata("routedPrint", "lineCount", lineCount)
                        // toPlainString keeps the total out of exponent notation, so 1.2E+3 is
                        // reported as "1200".
                        e.addMetadata("routedPrint", "total", total.toPlainString())
                        true
                    }
                }
            }

            // Persist into print_queue BEFORE rendering, so the receipt is kept if rendering
            // or printing fails.
            val tenantId = app.getSessionManager().getSchemaName() ?: ""
            // An enqueue failure does not stop the print. The id stays null, no row is released or
            // marked later, and every outcome reports persisted = false.
            persistedQueueId = runCatching {
                app.getPrintQueueService().enqueue(receipt, tenantId, claimImmediately = true)
            }.onFailure {
                FileLogger.w(TAG, "enqueue failed: ${it.message}")
            }.getOrNull()

            val printSettings = PrintSettings.fromContext(app)
            val pdfGenerator = InvoicePdfGenerator(app, printSettings)
            // The callback can arrive after the coroutine was cancelled, and resuming a
            // continuation twice throws. The isActive check drops such late calls. An error
            // resumes with null, so a render failure takes the pdf == null branch rather than
            // throwing.
            val pdf = suspendCancellableCoroutine<File?> { cont ->
                pdfGenerator.generatePdf(receipt, object : InvoicePdfGenerator.OnPdfGeneratedListener {
                    override fun onSuccess(pdfFile: File) {
                        if (cont.isActive) cont.resume(pdfFile)
                    }

                    override fun onError(error: String) {
                        FileLogger.e(TAG, "PDF error: $error")
                        if (cont.isActive) cont.resume(null)
                    }
                })
            }
            if (pdf == null) {
                releaseQueueRow(app, persistedQueueId, "PDF generation failed")
                // Every exit except success records the marker with false. Only the success path
                // records true.
                app.getRoutedPrintMarkers().markPrinted(routing.correlationId, false)
                return RoutedPrintOutcome.NotPrinted(condition = null, queued = persistedQueueId != null)
            }
            // A failed path attach is ignored. The row stays queued without a PDF path, and
            // printing goes on.
            persistedQueueId?.let { id ->
                runCatching { app.getPrintQueueService().attachPdfPath(id, pdf.absolutePath) }
            }

            val printer = app.getThermalPrinter()
            // An unavailable printer releases the row as waiting, not pending. It is not counted
            // as a failed print attempt.
            if (!printer.isAvailable()) {
                FileLogger.w(
                    TAG,
                    "printer unavailable — released to worker without spending an attempt " +
                        "(corrId=${routing.correlationId})"
                )
                // The printer was away: release the row to wait for it.
                releaseWhilePrinterAway(app, persistedQueueId)
                app.getRoutedPrintMarkers().markPrinted(routing.correlationId, false)
                return RoutedPrintOutcome.NotPrinted(condition = null, queued = persistedQueueId != null)
            }
            // The progress callback is ignored. Only the returned result decides the outcome.
            val result = printer.printInvoice(receipt, pdf, printSettings.qrCodeSize, printSettings.grayLevel) { _, _ -> }
            if (result is PrinterResult.Error) {
                FileLogger.e(
                    TAG,
                    "FAILED: ${result.message} — ${receipt.invoiceNumber} invType=${receipt.invType} " +
                        "lines=$lineCount total=$total (corrId=${routing.correlationId})"
                )
                runCatching {
                    Bugsnag.notify(Exception("ROUTED_SOURCE_PRINT_FAILED: ${result.message}")) { e ->
                        e.severity = Severity.WARNING
                        e.addMetadata("routedPrint", "correlationId", routing.correlationId)
                        e.addMetadata("routedPrint", "invoiceNumber", receipt.invoiceNumber)
                        e.addMetadata("routedPrint", "invType", receipt.invType)
                        e.addMetadata("routedPrint", "lineCount", lineCount)
                        e.addMetadata("routedPrint", "total", total.toPlainString())
                        e.addMetadata("routedPrint", "printerError", result.message)
                        true
                    }
                }
                // The printer refused the job; the error kind decides how the row is released.
                releaseAfterPrinterError(app, persistedQueueId, result)
                app.getRoutedPrintMarkers().markPrinted(routing.correlationId, false)
                return RoutedPrintOutcome.NotPrinted(
                    condition = result.kind.toCondition(),
                    queued = persistedQueueId != null,
                )
            }

            FileLogger.i(
                TAG,
                "OK: ${receipt.invoiceNumber} invType=${receipt.invType} lines=$lineCount total=$total " +
                    "(corrId=${routing.correlationId})"
            )
            app.getRoutedPrintMarkers().markPrinted(routing.correlationId, true)
            // The marker is set to true before the row update. If the DAO call fails, the outcome
            // is still Printed.
            persistedQueueId?.let { id ->
                runCatching { app.getOfflineDatabase().printQueueDao().markPrinted(id) }
            }

            // Tell the backend the receipt was printed at the source.
            // Best-effort: a failed ack does not undo the print.
            val invoiceUid = routing.ikof ?: invoice.montenegroInvoice?.ikof
            // If neither the routing response nor the invoice carries an ikof, no ack is sent, and
            // the result is still Printed.
            if (invoiceUid != null) {
                runCatching {
                    // execute() is a blocking call on the current thread. Any exception it throws
                    // is caught below and only logged.
                    app.getApiClient().invoiceService
                        .notifyReceiptPrintedAtSource(
                            ReceiptPrintedAtSourcePayload(invoiceUid, routing.correlationId)
                        ).execute()
                    FileLogger.i(
                        TAG,
                        "receiptPrintedAtSource callback sent (corrId=${routing.correlationId})"
                    )
                }.onFailure {
                    FileLogger.w(TAG, "receiptPrintedAtSource callback failed (best-effort): ${it.message}")
                }
            }
            return RoutedPrintOutcome.Printed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception after the dedup check ends here. The row, if one was enqueued, goes
            // back to pending with the exception message.
            FileLogger.e(TAG, "exception: ${e.message}", e)
            releaseQueueRow(app, persistedQueueId, e.message)
            runCatching {
                // This is wrapped so a failing marker write cannot throw out of the catch block
                // and lose the NotPrinted result.
                app.getRoutedPrintMarkers().markPrinted(routing.correlationId, false)
            }
            return RoutedPrintOutcome.NotPrinted(condition = null, queued = persistedQueueId != null)
        }
    }

    /** Releases the queue row back to pending with [error]. */
    private suspend fun releaseQueueRow(app: JalvaViaApplication, queueId: Long?, error: String?) {
        // A null id means enqueue failed, so there is no row to release.
        val id = queueId ?: return
        runCatching { app.getPrintQueueService().releaseToPending(id, error.orEmpty()) }
    }

    /** Releases the queue row to wait for a printer, because the printer was unavailable. */
    private suspend fun releaseWhilePrinterAway(app: JalvaViaApplication, queueId: Long?) {
        val id = queueId ?: return
        runCatching {
            app.getPrintQueueService().releaseWaiting(id, "Printer unavailable")
        }
    }

    /**
     * Releases the queue row after a printer error: either to wait for the printer or
     * back to pending, as [SaleDialogPrint.release] decides from the error kind and the
     * time of the last operator condition.
     */
    private suspend fun releaseAfterPrinterError(
        app: JalvaViaApplication,
        queueId: Long?,
        error: PrinterResult.Error
    ) {
        val id = queueId ?: return
        // The wait-or-pending choice depends on the error kind, the time of the last operator
        // condition, and the current time.
        val release = SaleDialogPrint.release(
            error.kind,
            PrinterConditionState.lastOperatorConditionAtMs,
            System.currentTimeMillis(),
        )
        FileLogger.i("RoutedReceiptPrinter", "print failed (${error.kind.name}) — ${release.why}: row id=$id")
        runCatching {
            val queue = app.getPrintQueueService()
            // A waiting row is held for the printer. A pending row goes back to the ordinary retry
            // path. Either way the printer's message is stored.
            if (release.waits) {
                queue.releaseWaiting(id, error.message)
            } else {
                queue.releaseToPending(id, error.message)
            }
        }.onFailure { e ->
            FileLogger.w(TAG, "release failed for row id=$id: ${e.message}")
        }
    }

    /**
     * Print a receipt directly.
     *
     * Unlike [printIfSource], this has no [RoutingStatusResponse], source-print marker,
     * or receiptPrintedAtSource ack.
     *
     * The job is persisted to print_queue BEFORE the PDF is rendered. Only
     * PrinterResult.Success marks the row printed and yields [RoutedPrintOutcome.Printed].
     */
    suspend fun printReceiptDirect(receipt: Receipt): RoutedPrintOutcome {
        val app = JalvaViaApplication.getInstance()
        var persistedQueueId: Long? = null
        try {
            // Persist first so the receipt is kept if rendering or printing fails.
            val tenantId = app.getSessionManager().getSchemaName() ?: ""
            // An enqueue failure does not stop the print. The id stays null and every outcome
            // reports persisted = false.
            persistedQueueId = runCatching {
                app.getPrintQueueService().enqueue(receipt, tenantId, claimImmediately = true)
            }.onFailure {
                FileLogger.w(TAG, "direct enqueue failed: ${it.message}")
            }.getOrNull()

            val printSettings = PrintSettings.fromContext(app)
            val pdfGenerator = InvoicePdfGenerator(app, printSettings)
            // The isActive check drops a callback that arrives after cancellation, because
            // resuming a continuation twice throws. An error resumes with null and goes to the pdf
            // == null branch.
            val pdf = suspendCancellableCoroutine<File?> { cont ->
                pdfGenerator.generatePdf(receipt, object : InvoicePdfGenerator.OnPdfGeneratedListener {
                    override fun onSuccess(pdfFile: File) {
                        if (cont.isActive) cont.resume(pdfFile)
                    }

                    override fun onError(error: String) {
                        FileLogger.e(TAG, "direct PDF error: $error")
                        if (cont.isActive) cont.resume(null)
                    }
                })
            }
            if (pdf == null) {
                releaseQueueRow(app, persistedQueueId, "PDF generation failed")
                return RoutedPrintOutcome.NotPrinted(condition = null, queued = persistedQueueId != null)
            }
            persistedQueueId?.let { id ->
                runCatching { app.getPrintQueueService().attachPdfPath(id, pdf.absolutePath) }
            }

            val printer = app.getThermalPrinter()
            if (!printer.isAvailable()) {
                FileLogger.w(
                    TAG,
                    "direct print: printer unavailable — released to worker without spending an attempt"
                )
                // The printer was away: release the row to wait for it.
                releaseWhilePrinterAway(app, persistedQueueId)
                return RoutedPrintOutcome.NotPrinted(condition = null, queued = persistedQueueId != null)
            }
            val result = printer.printInvoice(receipt, pdf, printSettings.qrCodeSize, printSettings.grayLevel) { _, _ -> }

            if (result is PrinterResult.Success) {
                // Paper moved — mark the queue row printed.
                persistedQueueId?.let { id ->
                    runCatching { app.getOfflineDatabase().printQueueDao().markPrinted(id) }
                }
                return RoutedPrintOutcome.Printed
            }

            // The printer refused the job; the error kind decides how the row is released.
            val err = result as PrinterResult.Error
            FileLogger.w(TAG, "direct print FAILED (${err.kind.name}): ${err.message}")
            releaseAfterPrinterError(app, persistedQueueId, err)
            return RoutedPrintOutcome.NotPrinted(
                condition = err.kind.toCondition(),
                queued = persistedQueueId != null,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.e(TAG, "direct print exception: ${e.message}", e)
            releaseQueueRow(app, persistedQueueId, e.message)
        }
        // This is reached only through the catch block. Every path inside the try returns.
        return RoutedPrintOutcome.NotPrinted(condition = null, queued = persistedQueueId != null)
    }

}
