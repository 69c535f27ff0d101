package me.jalvavia.util.print

import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.InvoicePdfGenerator
import me.jalvavia.util.log.FileLogger

/**
 * Bridges [InvoicePdfGenerator]'s callback API to the suspending
 * PDF resolution in [PrintQueueService]; resumes with null on failure.
 */
internal class PdfRegenerationListener(
    private val cont: Continuation<File?>,
    private val entry: PrintQueueEntry,
) : InvoicePdfGenerator.OnPdfGeneratedListener {
    /**
     * A Continuation may be resumed only once, so the generator must call exactly one of these
     * callbacks, exactly once.
     */
    override fun onSuccess(pdfFile: File) {
        cont.resume(pdfFile)
    }

    override fun onError(error: String) {
        FileLogger.e("PrintQueue", "PDF re-render failed for id=${entry.id}: $error")
        // The error text is only logged; the caller sees null.
        cont.resume(null)
    }
}
