package me.jalvavia.ui.sales.compose

import me.jalvavia.util.print.PrintQueueService

/**
 * Sends the print-queue row back to pending when the dialog was
 * recreated while the print was in progress.
 */
internal suspend fun releaseRecreatedPrint(
    printQueue: PrintQueueService?,
    id: Long,
) {
    // A null queue makes this a no-op. The fixed reason marks the recreate case.
    printQueue?.releaseToPending(id, "Dialog recreated mid-print")
}
