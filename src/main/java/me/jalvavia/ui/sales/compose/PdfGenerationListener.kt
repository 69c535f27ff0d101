/*
 * Bridges the PDF generator's callbacks to a suspended coroutine, resuming it with the file on
 * success or null on error.
 */
package me.jalvavia.ui.sales.compose

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import me.jalvavia.util.InvoicePdfGenerator
import me.jalvavia.util.log.FileLogger

internal class PdfGenerationListener(
    private val continuation: CancellableContinuation<File?>,
) : InvoicePdfGenerator.OnPdfGeneratedListener {
    override fun onSuccess(file: File) {
        // The isActive check keeps a cancelled or already resumed continuation from being resumed
        // again.
        if (continuation.isActive) continuation.resume(file)
    }

    override fun onError(error: String) {
        FileLogger.e("InvoiceSuccessDialog", "PDF generation error: $error")
        if (continuation.isActive) continuation.resume(null)
    }
}
