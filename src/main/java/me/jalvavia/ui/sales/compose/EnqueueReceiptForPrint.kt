package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.print.PrintQueueService

/** Enqueues the receipt for printing. Returns the row id, or null when there is no print queue. */
internal suspend fun enqueueReceiptForPrint(
    printQueue: PrintQueueService?,
    receipt: Receipt,
    schemaName: String,
): Long? = printQueue?.enqueue(receipt, schemaName)
