/*
 * Sends PDF files to Android's system print framework, so any print service installed on the
 * device can handle them. printPdf finds the Activity behind the given context, gets PrintManager
 * from it, and passes it a PdfPrintDocumentAdapter plus print attributes. printReceipt only builds
 * narrow custom media attributes and then delegates to printPdf. The framework then calls the
 * adapter's onLayout, onWrite and onFinish, and the adapter streams the file's bytes unchanged to
 * the destination. A true result means the job was handed to PrintManager, not that paper came
 * out; earlier failures are logged to logcat and FileLogger and return false.
 */
package me.jalvavia.util.printer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import me.jalvavia.util.log.FileLogger

/**
 * Android Print Service wrapper - Uses Android's native PrintManager
 * This allows printing on ANY printer registered in Android's print settings
 *
 * NOTE: This requires an Activity context.
 */
class AndroidPrintService(private val context: Context) {

    companion object {
        /**
         * Builds a new instance on every call, so nothing is cached or shared between callers.
         */
        fun getInstance(context: Context): AndroidPrintService {
            return AndroidPrintService(context)
        }

        /**
         * Get the Activity from context. Required for PrintManager.
         */
        fun getActivity(context: Context): Activity? {
            // Walks the wrapper chain through baseContext until it reaches an Activity. It returns
            // null once it meets a context that is not a ContextWrapper, such as a bare
            // application context.
            var ctx = context
            while (ctx is ContextWrapper) {
                if (ctx is Activity) {
                    return ctx
                }
                ctx = ctx.baseContext
            }
            return null
        }
    }

    private fun getPrintManager(): PrintManager? {
        val activity = getActivity(context)
        return if (activity != null) {
            // Prefers the Activity's service, so the print dialog can attach to a visible window.
            activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        } else {
            // Try application context (may not work for all operations)
            context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        }
    }

    /**
     * Check if print service is available
     */
    fun isPrintingAvailable(): Boolean {
        // Requires an Activity as well as a manager, because printPdf refuses to print without one
        // even when the fallback context supplied a manager.
        return getPrintManager() != null && getActivity(context) != null
    }

    /**
     * Print a PDF file
     * @param pdfFile The PDF file to print
     * @param jobName Name for the print job (shown in print queue)
     * @param attributes Print attributes (optional)
     */
    fun printPdf(
        pdfFile: File,
        jobName: String,
        attributes: PrintAttributes? = null
    ): Boolean {
        // Checks existence only; an empty or unreadable file passes here and fails later in
        // onWrite.
        if (!pdfFile.exists()) {
            Log.e("AndroidPrintService", "PDF file not found: ${pdfFile.absolutePath}")
            FileLogger.e("AndroidPrintService", "A4 print failed: PDF file not found: ${pdfFile.absolutePath}")
            return false
        }

        val activity = getActivity(context)
        if (activity == null) {
            Log.e("AndroidPrintService", "No Activity context available - cannot print")
            FileLogger.e("AndroidPrintService", "A4 print failed: no Activity context available")
            return false
        }

        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        if (printManager == null) {
            Log.e("AndroidPrintService", "PrintManager not available")
            FileLogger.e("AndroidPrintService", "A4 print failed: PrintManager not available")
            return false
        }

        try {
            Log.i("AndroidPrintService", "Starting print job: $jobName")
            Log.i("AndroidPrintService", "PDF file: ${pdfFile.absolutePath} (${pdfFile.length()} bytes)")
            Log.i("AndroidPrintService", "Activity: ${activity.javaClass.simpleName}")

            val adapter = PdfPrintDocumentAdapter(pdfFile, jobName)

            // Caller attributes replace these defaults entirely. Without them, jobs get A4 media
            // at 203 dpi with no margins.
            val printAttributes = attributes ?: PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("default", "Default", 203, 203))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()

            // Returns as soon as the job is queued. The layout and write work runs later through
            // the adapter callbacks, so their errors never reach this method's return value.
            printManager.print(jobName, adapter, printAttributes)
            Log.i("AndroidPrintService", "Print job submitted: $jobName")
            FileLogger.i("AndroidPrintService", "A4 print job submitted: $jobName (${pdfFile.length()} bytes)")
            return true

        } catch (e: Exception) {
            Log.e("AndroidPrintService", "Error starting print job", e)
            FileLogger.e("AndroidPrintService", "A4 print failed: error starting print job", e)
            return false
        }
    }

    /**
     * Print to a specific paper size (for receipt printers)
     */
    fun printReceipt(
        pdfFile: File,
        jobName: String,
        paperWidthMm: Int = 58
    ): Boolean {
        // Create a custom paper size for receipts
        val widthInMils = (paperWidthMm * 1000 / 25.4).toInt() // mm to mils
        // For the default 58 mm width, 58000 / 25.4 = 2283.46, truncated to 2283 mils. The height
        // is fixed, so every receipt page is 300 mm long whatever its content.
        val heightInMils = 11811 // 300 mm in mils

        val attributes = PrintAttributes.Builder()
            .setMediaSize(
                PrintAttributes.MediaSize(
                    "RECEIPT_${paperWidthMm}MM",
                    "Receipt ${paperWidthMm} mm",
                    widthInMils.toInt(),
                    heightInMils.toInt()
                )
            )
            .setResolution(PrintAttributes.Resolution("thermal", "Thermal", 203, 203))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()

        // Return value and failure logging come entirely from printPdf.
        return printPdf(pdfFile, jobName, attributes)
    }

    /**
     * Custom PrintDocumentAdapter for PDF files
     */
    private inner class PdfPrintDocumentAdapter(
        private val pdfFile: File,
        private val jobName: String
    ) : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            // Cancellation is checked only on entry; a layout already under way is not
            // interrupted.
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }

            try {
                // Return layout info
                val info = PrintDocumentInfo.Builder(jobName)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build()

                // Passing true marks the content as changed after every layout, so the framework
                // asks for a fresh write each time.
                callback.onLayoutFinished(info, true)
            } catch (e: Exception) {
                Log.e("AndroidPrintService", "Layout error", e)
                FileLogger.e("AndroidPrintService", "A4 print failed: layout error", e)
                callback.onLayoutFailed("Layout error: ${e.message}")
            }
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            // As in onLayout, cancellation is honoured only before copying starts, not during it.
            if (cancellationSignal?.isCanceled == true) {
                callback.onWriteCancelled()
                return
            }

            try {
                // Copy the PDF file to the print destination
                FileInputStream(pdfFile).use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        // The also block stores the chunk length before the -1 end-of-stream test,
                        // so each pass writes exactly the bytes just read.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }

                // The whole file is always copied whatever range was requested, so all pages are
                // reported even when the user picked a subset.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                Log.i("AndroidPrintService", "PDF written to print destination")
            } catch (e: Exception) {
                Log.e("AndroidPrintService", "Write error", e)
                FileLogger.e("AndroidPrintService", "A4 print failed: write error", e)
                callback.onWriteFailed("Write error: ${e.message}")
            }
        }

        /**
         * Only logs. The adapter holds no resources between calls that would need releasing here.
         */
        override fun onFinish() {
            Log.i("AndroidPrintService", "Print job finished: $jobName")
        }
    }

    /**
     * Get list of available print services
     */
    fun getAvailablePrintServices(): List<String> {
        return try {
            val packageManager = context.packageManager
            // Uses the stored context rather than an Activity, so this query works from any
            // context.
            val services = packageManager.queryIntentServices(
                Intent("android.printservice.PrintService"),
                0
            )
            // Returns one entry per service, so a package that declares several print services
            // appears more than once. A query error gives an empty list.
            services.map { it.serviceInfo.packageName }
        } catch (e: Exception) {
            Log.e("AndroidPrintService", "Error getting print services", e)
            emptyList()
        }
    }
}
