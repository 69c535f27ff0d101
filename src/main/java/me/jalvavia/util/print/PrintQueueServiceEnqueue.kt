/*
 * Inserts one print-queue row for a receipt, storing the receipt as JSON, and returns the row id
 * from the DAO insert.
 */
package me.jalvavia.util.print

import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.data.sales.Receipt
import me.jalvavia.util.log.FileLogger

/**
 * With claimImmediately false the row starts pending with a null startedAt, so
 * PrintQueueRules.isClaimableByOperator still lets the operator claim it.
 */
internal suspend fun PrintQueueService.enqueueEntry(
    receipt: Receipt,
    schemaName: String,
    pdfPath: String?,
    claimImmediately: Boolean,
): Long {
    val now = System.currentTimeMillis()
    // A row claimed on insert starts as "printing" with its claim time set.
    return dao.insert(
            PrintQueueEntry(
                    invoiceNumber = receipt.invoiceNumber,
                    schemaName = schemaName,
                    receiptJson = gson.toJson(receipt),
                    pdfPath = pdfPath,
                    status = if (claimImmediately) "printing" else "pending",
                    startedAt = if (claimImmediately) now else null
            )
    ).also { id ->
        FileLogger.i("PrintQueue", "Enqueued: id=$id invoice=${receipt.invoiceNumber} pdfPath=${pdfPath != null} claimed=$claimImmediately")
    }
}
