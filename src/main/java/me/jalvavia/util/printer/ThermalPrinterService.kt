package me.jalvavia.util.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.log.FileLogger

/**
 * Service for printing to thermal printers.
 * Uses coroutines for non-blocking I/O operations.
 */
class ThermalPrinterService private constructor(internal val context: Context) {

    companion object {
        private const val TAG = "ThermalPrinterService"

        // Common paper widths in pixels
        const val PAPER_WIDTH_58MM = 384  // 58mm thermal paper
        const val PAPER_WIDTH_80MM = 576  // 80mm thermal paper
        const val DEFAULT_PAPER_WIDTH = PAPER_WIDTH_58MM

        // Printer status codes
        const val STATUS_OK = 0
        const val STATUS_NO_PAPER = -1
        const val STATUS_OVERHEAT = -2
        const val STATUS_LOW_BATTERY = -3
        const val STATUS_NOT_SUPPORTED = -1101

        @Volatile
        private var instance: ThermalPrinterService? = null

        fun getInstance(context: Context): ThermalPrinterService {
            return instance ?: synchronized(this) {
                instance ?: ThermalPrinterService(
                    context.applicationContext
                ).also { instance = it }
            }
        }
    }

    @Volatile
    internal var printerImpl: ThermalPrinterInterface? = null

    // Serializes every hardware access: print, status and feed operations all run under this lock.
    internal val jobs = PrinterJobLock(TAG)

    /**
     * Sets the platform-specific printer implementation.
     */
    fun setPrinterImplementation(impl: ThermalPrinterInterface) {
        // Replacing the implementation does not wait for a running job; that job keeps the
        // instance it already read.
        this.printerImpl = impl
        Log.d(TAG, "Printer implementation set: ${impl.printerName}")
    }

    /**
     * Clears the printer implementation.
     * Subsequent print calls will return errors until a new printer is set.
     */
    fun clearPrinterImplementation() {
        this.printerImpl = null
        Log.d(TAG, "Printer implementation cleared")
        FileLogger.i(TAG, "Printer implementation cleared — prints unavailable until hardware reconnects")
    }

    /**
     * Returns true if a printer implementation is available for printing.
     */
    fun isAvailable(): Boolean = printerImpl != null

    /**
     * Returns name of the currently active printer model, or "No printer"
     * if none has been set.
     */
    fun getPrinterName(): String = printerImpl?.printerName ?: "No printer"

    /**
     * Initializes the printer.
     */
    suspend fun initialize(): PrinterResult {
        return jobs.run("initialize") {
            withContext(Dispatchers.IO) {
                // A single initialize() with no retry, unlike ensurePrinterReady.
                initializeUnlocked()
            }
        }
    }

    /**
     * Checks the current status of the printer.
     */
    suspend fun checkStatus(): PrinterResult {
        return jobs.run("checkStatus") {
            withContext(Dispatchers.IO) {
                checkStatusUnlocked()
            }.also { noteCondition(it) }
        }
    }

    /**
     * Prints a PDF file to the thermal printer by extracting bitmaps page by page,
     * rendering one page at a time and recycling each bitmap after it is printed.
     *
     * @param pdfFile The PDF file to print
     * @param paperWidth Target width in pixels (default: 384 for 58mm paper)
     * @param grayLevel Print darkness (default 2)
     * @param onProgress Optional callback to report progress (currentPage, totalPages)
     * @return PrinterResult indicating success or failure
     */
    suspend fun printPdf(
        pdfFile: File,
        paperWidth: Int = PAPER_WIDTH_58MM,
        grayLevel: Int = 2,
        onProgress: ((Int, Int) -> Unit)? = null
    ): PrinterResult {
        return jobs.run("printPdf") { printPdfUnlocked(pdfFile, paperWidth, grayLevel, onProgress) }
    }

    /** Worker body of [printPdf]; MUST run under the [jobs] lock. Records the result. */
    internal suspend fun printPdfUnlocked(
        pdfFile: File,
        paperWidth: Int,
        grayLevel: Int,
        onProgress: ((Int, Int) -> Unit)?
    ): PrinterResult = printPdfOnce(pdfFile, paperWidth, grayLevel, onProgress).also { noteResult(it) }

    private suspend fun printPdfOnce(
        pdfFile: File,
        paperWidth: Int,
        grayLevel: Int,
        onProgress: ((Int, Int) -> Unit)?
    ): PrinterResult = withContext(Dispatchers.IO) {
        // Takes a snapshot of printerImpl so the whole job uses one printer, even if the
        // implementation is replaced or cleared mid-print.
        val printer = printerImpl
            ?: return@withContext PrinterResult.Error("Štampač nije dostupan")
        val printerName = printer.printerName

        if (!pdfFile.exists()) {
            return@withContext PrinterResult.Error("Račun za štampu nije pronađen (PDF)")
        }

        var fileDescriptor: ParcelFileDescriptor? = null
        var pdfRenderer: PdfRenderer? = null

        try {
            // Readiness is checked before the PDF is opened, so a printer that is not ready fails
            // without touching the file.
            val initResult = ensurePrinterReady(printer, printerName)
            if (initResult is PrinterResult.Error) {
                return@withContext initResult
            }

            printer.setGrayLevel(grayLevel)

            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(fileDescriptor)

            // A PDF with zero pages skips the loop entirely: onProgress is never called, but the
            // paper is still cut and Success is returned.
            val pageCount = pdfRenderer.pageCount
            Log.d(TAG, "Printing PDF with $pageCount pages")

            for (pageIndex in 0 until pageCount) {
                // Progress is 1-based and reported before the page renders, so for 3 pages the
                // calls are (1,3), (2,3), (3,3).
                onProgress?.invoke(pageIndex + 1, pageCount)

                val page: PdfRenderer.Page = pdfRenderer.openPage(pageIndex)
                // Scales the page to the paper width and keeps its aspect ratio. For example, a
                // 288 x 720 page on 384 px paper gives a scale of 1.333 and a 384 x 960 bitmap;
                // toInt() truncates any fractional row.
                val scale = paperWidth.toFloat() / page.width.toFloat()
                val targetHeight = (page.height * scale).toInt()

                val bitmap = Bitmap.createBitmap(paperWidth, targetHeight, Bitmap.Config.ARGB_8888)
                // PdfRenderer draws onto the existing pixels and leaves unpainted areas untouched,
                // and a new ARGB_8888 bitmap starts fully transparent, so the page is filled white
                // first to give the receipt a white background.
                bitmap.eraseColor(Color.WHITE)

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next loop pass opens another.
                page.close()

                val printResult = printer.printBitmap(bitmap)
                // Recycled before the result is checked, so the bitmap is freed on both the
                // success and the error path.
                bitmap.recycle()

                if (printResult is PrinterResult.Error) {
                    val errorMsg = "Page ${pageIndex + 1}: ${printResult.message}"
                    trackPrinterError(
                        "printBitmap", errorMsg, printerName,
                        mapOf(
                            "page" to pageIndex + 1,
                            "totalPages" to pageCount,
                            "bitmapWidth" to paperWidth,
                            "bitmapHeight" to targetHeight
                        ),
                        kind = printResult.kind
                    )
                    // The caller gets the printer's own message and kind. The "Page N:" prefixed
                    // text goes only to tracking.
                    return@withContext PrinterResult.Error(printResult.message, printResult.kind)
                }

                // Pauses only between pages, never after the last one, so a 3-page PDF adds 600
                // ms. Thread.sleep blocks the IO thread and holds the jobs lock for that time,
                // unlike a suspending delay.
                if (pageIndex < pageCount - 1) {
                    Thread.sleep(300)
                }
            }

            // Cut paper after full receipt — failure after all pages printed is non-fatal
            val cutResult = printer.cutPaper()
            // All pages are already on paper at this point, so a failed cut only logs and the job
            // still returns Success.
            if (cutResult is PrinterResult.Error) {
                Log.w(TAG, "cutPaper after PDF print failed (non-fatal): ${cutResult.message}")
            }
            Log.d(TAG, "PDF printed successfully")

            PrinterResult.Success
        } catch (e: Exception) {
            Log.e(TAG, "Exception during PDF print", e)
            trackPrinterException(e, "printPdf", printerName)
            PrinterResult.Error("Greška: ${e.message}")
        } finally {
            // The renderer is closed before the descriptor it reads from. Both calls are null-safe
            // because either open may have failed.
            pdfRenderer?.close()
            fileDescriptor?.close()
        }
    }

    /**
     * Initializes the printer and checks its status, retrying with increasing delays
     * so intermittent errors don't fail the print silently.
     */
    private suspend fun ensurePrinterReady(
        printer: ThermalPrinterInterface,
        printerName: String
    ): PrinterResult {
        val maxAttempts = 3
        val delays = longArrayOf(500L, 1500L, 3000L)

        // Init failures and status failures share one attempt counter, and every attempt starts
        // again with initialize(). Waits happen only between attempts, so the worst-case total
        // delay is 500 + 1500 = 2000 ms.
        for (attempt in 1..maxAttempts) {
            val initResult = printer.initialize()
            if (initResult is PrinterResult.Error) {
                Log.w(TAG, "Printer init attempt $attempt/$maxAttempts failed: ${initResult.message}")
                if (attempt < maxAttempts) {
                    val delayMs = delays[attempt - 1]
                    Log.i(TAG, "Waiting ${delayMs}ms before retry...")
                    kotlinx.coroutines.delay(delayMs)
                } else {
                    trackPrinterError("initialize", initResult.message, printerName,
                        additionalData = mapOf("attempt" to attempt, "maxAttempts" to maxAttempts))
                    return initResult
                }
                // Skips the status check for this attempt; the next attempt re-runs initialize().
                continue
            }

            val statusResult = printer.checkStatus()
            if (statusResult is PrinterResult.Error) {
                // Operator conditions (cover open, no paper, …) are real printer states that a
                // retry cannot clear: record them and return the typed error immediately.
                if (statusResult.kind.isOperatorCondition) {
                    trackPrinterError("checkStatus", statusResult.message, printerName, kind = statusResult.kind)
                    return statusResult
                }
                Log.w(TAG, "Printer status attempt $attempt/$maxAttempts failed: ${statusResult.message}")
                if (attempt < maxAttempts) {
                    val delayMs = delays[attempt - 1]
                    Log.i(TAG, "Waiting ${delayMs}ms before retry...")
                    kotlinx.coroutines.delay(delayMs)
                } else {
                    trackPrinterError("checkStatus", statusResult.message, printerName,
                        additionalData = mapOf("attempt" to attempt, "maxAttempts" to maxAttempts))
                    return statusResult
                }
                continue
            }

            // An attempt above 1 means at least one earlier init or status failure was recovered
            // from.
            if (attempt > 1) {
                Log.i(TAG, "Printer recovered after $attempt attempts")
            }
            return PrinterResult.Success
        }

        return PrinterResult.Error("Štampač nije spreman nakon $maxAttempts pokušaja")
    }

    /**
     * Record the outcome of a print operation against the shared [PrinterConditionState].
     */
    internal fun noteResult(result: PrinterResult) {
        // Reads printerImpl again instead of using the job's snapshot. If it was cleared in the
        // meantime, the result is recorded under "none".
        val name = printerImpl?.printerName ?: "none"
        // Success clears the condition for this printer name. An error whose kind maps to no
        // condition leaves the shared state unchanged.
        when (result) {
            is PrinterResult.Success -> PrinterConditionState.onPrintSucceeded(name)
            is PrinterResult.Error -> result.kind.toCondition()
                ?.let { PrinterConditionState.report(it, name) }
        }
    }

    /** Record a definitive printer condition surfaced during a status check. */
    private fun noteCondition(result: PrinterResult) {
        // A successful status check or feed does not clear a recorded condition; only a print
        // success in noteResult does.
        if (result is PrinterResult.Error) {
            result.kind.toCondition()?.let { PrinterConditionState.report(it, printerImpl?.printerName ?: "none") }
        }
    }

    /**
     * Tracks printer errors to Bugsnag for monitoring and debugging.
     * Operator conditions are only logged and left as a breadcrumb.
     *
     * @param operation The printer operation that failed (e.g., "printBitmap", "printText")
     * @param errorMessage Error message from the printer
     * @param printerName Name of the printer that failed
     * @param additionalData Any additional context (bitmap dimensions, page numbers, etc.)
     * @param kind The kind of printer error
     */
    private fun trackPrinterError(
        operation: String,
        errorMessage: String,
        printerName: String,
        additionalData: Map<String, Any> = emptyMap(),
        kind: PrinterErrorKind = PrinterErrorKind.GENERIC
    ) {
        // Operator conditions (cover open, no paper, …) are conditions the user must act on,
        // not bugs. Record a breadcrumb for context but do NOT send an error event.
        if (kind.isOperatorCondition) {
            FileLogger.w(TAG, "Printer condition [$operation] on $printerName: ${kind.name} — $errorMessage (operator must act; not sent to Bugsnag)")
            try {
                com.bugsnag.android.Bugsnag.leaveBreadcrumb(
                    "Printer condition: ${kind.name}",
                    mapOf("operation" to operation, "printerName" to printerName),
                    com.bugsnag.android.BreadcrumbType.STATE
                )
            } catch (_: Exception) { }
            return
        }

        FileLogger.e(TAG, "Printer error [$operation] on $printerName: $errorMessage${if (additionalData.isEmpty()) "" else " $additionalData"}")
        try {
            com.bugsnag.android.Bugsnag.notify(
                Exception("Printer error: $errorMessage")
            ) { event ->
                event.addMetadata("printer", "operation", operation)
                event.addMetadata("printer", "errorMessage", errorMessage)
                event.addMetadata("printer", "printerName", printerName)
                event.addMetadata("printer", "deviceModel", android.os.Build.MODEL)
                event.addMetadata("printer", "deviceManufacturer", android.os.Build.MANUFACTURER)
                event.addMetadata("printer", "deviceProduct", android.os.Build.PRODUCT)
                additionalData.forEach { (key, value) ->
                    event.addMetadata("printer", key, value)
                }
                // Returning true from the onError callback keeps the event; false would drop it.
                true  // Return true to send the event
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to track printer error to Bugsnag", e)
        }
    }

    /**
     * Tracks printer exceptions to Bugsnag for monitoring and debugging.
     *
     * @param exception The exception that occurred
     * @param operation The printer operation that failed
     * @param printerName Name of the printer that failed
     */
    private fun trackPrinterException(exception: Exception, operation: String, printerName: String) {
        FileLogger.e(TAG, "Printer exception [$operation] on $printerName", exception)
        try {
            com.bugsnag.android.Bugsnag.notify(exception) { event ->
                event.addMetadata("printer", "operation", operation)
                event.addMetadata("printer", "printerName", printerName)
                event.addMetadata("printer", "deviceModel", android.os.Build.MODEL)
                event.addMetadata("printer", "deviceManufacturer", android.os.Build.MANUFACTURER)
                event.addMetadata("printer", "deviceProduct", android.os.Build.PRODUCT)
                true  // Return true to send the event
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to track printer exception to Bugsnag", e)
        }
    }

    /**
     * Prints a bitmap image to the thermal printer.
     */
    suspend fun printBitmap(bitmap: Bitmap, grayLevel: Int = 2): PrinterResult {
        return jobs.run("printBitmap") { printBitmapOnce(bitmap, grayLevel).also { noteResult(it) } }
    }

    /**
     * The caller owns the bitmap: it is not recycled here, unlike the pages rendered in
     * printPdfOnce.
     */
    private suspend fun printBitmapOnce(bitmap: Bitmap, grayLevel: Int): PrinterResult =
        withContext(Dispatchers.IO) {
            val printer = printerImpl
                ?: return@withContext PrinterResult.Error("Štampač nije dostupan")
            val printerName = printer.printerName

            val initResult = ensurePrinterReady(printer, printerName)
            if (initResult is PrinterResult.Error) return@withContext initResult

            printer.setGrayLevel(grayLevel)
            val result = printer.printBitmap(bitmap)
            if (result is PrinterResult.Error) {
                trackPrinterError("printBitmap", result.message, printerName,
                    mapOf("bitmapWidth" to bitmap.width, "bitmapHeight" to bitmap.height),
                    kind = result.kind)
            }
            // The feed runs even after a failed print, its own result is ignored, and no cut
            // follows, unlike the PDF path.
            printer.feedPaper(50)
            result
        }

    /**
     * Prints text to the thermal printer.
     */
    suspend fun printText(
        text: String,
        fontSize: Int = 24,
        bold: Boolean = false,
        grayLevel: Int = 2
    ): PrinterResult {
        return jobs.run("printText") {
            printTextOnce(text, fontSize, bold, grayLevel).also { noteResult(it) }
        }
    }

    private suspend fun printTextOnce(
        text: String,
        fontSize: Int,
        bold: Boolean,
        grayLevel: Int
    ): PrinterResult = withContext(Dispatchers.IO) {
        val printer = printerImpl
            ?: return@withContext PrinterResult.Error("Štampač nije dostupan")
        val printerName = printer.printerName

        val initResult = ensurePrinterReady(printer, printerName)
        if (initResult is PrinterResult.Error) return@withContext initResult

        printer.setGrayLevel(grayLevel)
        val result = printer.printText(text, fontSize, bold)
        if (result is PrinterResult.Error) {
            trackPrinterError("printText", result.message, printerName,
                mapOf("fontSize" to fontSize, "bold" to bold),
                kind = result.kind)
        }
        // The feed runs even after a failed print, and its result is ignored; the print result is
        // what is returned.
        printer.feedPaper(50)
        result
    }

    /**
     * Feeds paper by the given number of dots.
     */
    suspend fun feedPaper(dots: Int = 100): PrinterResult {
        return jobs.run("feedPaper") {
            withContext(Dispatchers.IO) {
                // No readiness check or retry here, unlike the print paths.
                feedPaperUnlocked(dots)
            }.also { noteCondition(it) }
        }
    }

    /**
     * Checks if the printer is a SerialPort-based printer
     * @return true if using SerialPort printer, false otherwise
     */
    fun isSerialPortPrinter(): Boolean {
        return printerImpl is SerialPortPrinter
    }

    /**
     * Gets SerialPort printer instance if available
     */
    fun getSerialPortPrinter(): SerialPortPrinter? {
        return printerImpl as? SerialPortPrinter
    }

    /**
     * Gets the Sunmi printer instance if available.
     * Returns null if this is not a Sunmi printer.
     */
    fun getSunmiPrinter(): SunmiPrinter? {
        return printerImpl as? SunmiPrinter
    }

    /**
     * Returns the effective paper width in pixels for PDF rendering:
     * the Sunmi printer's width, or [DEFAULT_PAPER_WIDTH] for other printers.
     */
    fun getEffectivePaperWidth(): Int {
        val sunmi = printerImpl as? SunmiPrinter
        // Every non-Sunmi printer renders at 384 px, including printers fitted with 80 mm paper.
        return sunmi?.paperWidthPixels ?: DEFAULT_PAPER_WIDTH
    }

    // ===== ESC/POS Report Printing =====

    /**
     * Returns true if report data should be printed as ESC/POS text instead of PDF→bitmap.
     * Checks both that the printer implementation supports raw commands AND the user setting.
     */
    fun shouldUseEscPos(): Boolean {
        // "!= true" also treats a missing implementation (null) as false.
        if (printerImpl?.supportsEscPos() != true) return false
        return try {
            // If the setting cannot be read, this falls back to the PDF/bitmap path.
            JalvaViaApplication.getInstance().settingsManager.useEscPosPrinting.value
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read ESC/POS setting for report printing", e)
            false
        }
    }

    /**
     * Send raw ESC/POS text commands to the printer for report printing.
     *
     * @param commands Pre-generated ESC/POS byte array
     * @param reportLabel human-readable report type (e.g. "daily-sales"), used only in logs
     */
    suspend fun printReportEscPos(commands: ByteArray, reportLabel: String = "?"): PrinterResult {
        return jobs.run("printReport") {
            printReportEscPosOnce(commands, reportLabel).also { noteResult(it) }
        }
    }

    private suspend fun printReportEscPosOnce(commands: ByteArray, reportLabel: String): PrinterResult =
        withContext(Dispatchers.IO) {
            // Report printing runs no readiness check and has no try/catch, so an exception from
            // printRaw propagates to the caller and skips noteResult.
            val printer = printerImpl ?: return@withContext PrinterResult.Error("Štampač nije dostupan")
            FileLogger.i(TAG, "printReport content: type=$reportLabel path=escpos-text bytes=${commands.size} printer=${printer.printerName}")
            val res = printer.printRaw(commands)
            if (res is PrinterResult.Error) {
                FileLogger.e(TAG, "printReport ESC/POS text FAILED: type=$reportLabel err=${res.message}")
            }
            res
        }

    /**
     * Prints an invoice.
     *
     * Uses raw ESC/POS commands when [shouldUseEscPos] allows it, otherwise prints the PDF as bitmaps.
     *
     * @param receipt The Receipt domain model (used for ESC/POS)
     * @param pdfFile The PDF file (used for the bitmap path)
     * @param qrCodeSize QR code size passed to the ESC/POS generator
     * @param grayLevel Print darkness
     * @param onProgress Optional callback to report progress (currentPage, totalPages)
     */
    suspend fun printInvoice(
        receipt: Receipt,
        pdfFile: File,
        qrCodeSize: Int = 200,
        grayLevel: Int = 2,
        onProgress: ((Int, Int) -> Unit)? = null
    ): PrinterResult {
        return jobs.run("printInvoice") {
            printInvoiceUnlocked(receipt, pdfFile, qrCodeSize, grayLevel, onProgress)
        }
    }

    /** Routes to the ESC/POS or PDF path; MUST run under [jobs]. */
    private suspend fun printInvoiceUnlocked(
        receipt: Receipt,
        pdfFile: File,
        qrCodeSize: Int,
        grayLevel: Int,
        onProgress: ((Int, Int) -> Unit)?
    ): PrinterResult = withContext(Dispatchers.IO) {
        val printer = printerImpl
            ?: return@withContext PrinterResult.Error("Štampač nije dostupan")
        val printerName = printer.printerName

        try {
            val escPos = shouldUseEscPos()
            if (escPos) {
                // === ESC/POS Path ===
                Log.d(TAG, "Using ESC/POS printing path (Star/Epson)")

                // Readiness is checked only on the ESC/POS branch here; the PDF branch runs its
                // own check inside printPdfOnce.
                val initResult = ensurePrinterReady(printer, printerName)
                if (initResult is PrinterResult.Error) return@withContext initResult
            }
            // The body logs what reaches the printer and prints the ESC/POS text or the PDF.
            val result = printInvoiceUnlockedBody(receipt, qrCodeSize, pdfFile, grayLevel, onProgress ?: { _, _ -> })
            if (escPos && result is PrinterResult.Error) {
                trackPrinterError(
                    "printInvoice_escpos", result.message, printerName,
                    mapOf("qrCodeSize" to qrCodeSize, "printPath" to "escpos"),
                    kind = result.kind
                )
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Exception during invoice print", e)
            trackPrinterException(e, "printInvoice", printerName)
            PrinterResult.Error("Greška: ${e.message}")
        }
    }

    /**
     * Prints an invoice using raw ESC/POS commands generated by [EscPosInvoicePrinter].
     */
    internal suspend fun printInvoiceViaEscPos(
        receipt: Receipt,
        qrCodeSize: Int,
        printer: ThermalPrinterInterface
    ): PrinterResult {
        // Transform Receipt domain model to InvoiceResponse for the encoder
        val body = receipt.toInvoiceResponse()

        // Issuer and operator data from the invoice snapshot
        val company = receipt.invoiceSnapshot?.company
        val companyName = company?.name
        val pibDisplay = company?.pibDisplay
        val companyAddr = company?.formattedAddress
        // Falls back to the raw operator code when the snapshot has no operator.
        val opDisplay = receipt.invoiceSnapshot?.operator?.formattedName ?: receipt.operatorCode

        // Print tuning from settings, with defaults when settings are unavailable
        val settingsManager = try {
            JalvaViaApplication.getInstance().settingsManager
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get settings for print tuning", e)
            null
        }
        // These defaults (13 and 2) apply only when the settings manager could not be obtained.
        val printFontSize = settingsManager?.printFontSize?.value ?: 13
        val printBoldness = settingsManager?.printBoldness?.value ?: 2

        // Generate ESC/POS commands (pre-rendered fields + QR code + print settings)
        val escPosPrinter = EscPosInvoicePrinter()
        val commands = escPosPrinter.generateInvoiceCommands(
            body,
            null,
            companyName = companyName,
            companyPib = pibDisplay,
            companyAddress = companyAddr,
            operatorName = opDisplay,
            customerName = receipt.customer?.name,
            customerIdNumber = receipt.customer?.identificationNumber,
            qrCodeSize = qrCodeSize,
            fontSize = printFontSize,
            boldness = printBoldness
        )

        // Send the raw commands to the printer
        return printer.printRaw(commands)
    }

}
