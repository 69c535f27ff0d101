package me.jalvavia.ui.sales.compose

import me.jalvavia.util.print.PrintQueueService

/**
 * Sends the print-queue row back to pending when auto-print was
 * interrupted by an exception; the reason names the exception class.
 */
internal suspend fun releaseInterruptedPrint(
    printQueue: PrintQueueService?,
    id: Long,
    e: Exception,
) {
    // Only the exception's class name goes into the reason, not its message. A null queue does
    // nothing.
    printQueue?.releaseToPending(
        id,
        "Auto-print interrupted: ${e.javaClass.simpleName}",
    )
}
