package me.jalvavia.ui.sales.compose

import me.jalvavia.util.print.PrintQueueService

/**
 * Sends the print-queue row back to pending when PDF generation
 * returned no file.
 */
internal suspend fun releaseFailedPdfPrint(
    printQueue: PrintQueueService?,
    id: Long,
) {
    // A null queue makes this a no-op. The fixed reason marks a missing PDF.
    printQueue?.releaseToPending(id, "PDF generation returned null")
}
