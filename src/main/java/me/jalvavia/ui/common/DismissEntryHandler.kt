/*
 * Dismissal runs as a coroutine in the caller's scope, so one tap fires one dismiss and returns
 * without waiting for it.
 */
package me.jalvavia.ui.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.print.PrintQueueService

/** Removes a single entry from the unprinted list through [PrintQueueService.dismiss].
 *  Runs inside [scope] and logs success or failure for diagnostics. */
internal class DismissEntryHandler(
    private val scope: CoroutineScope,
    private val printQueue: PrintQueueService,
    private val screen: String,
) : (PrintQueueEntry) -> Unit {

    override fun invoke(entry: PrintQueueEntry) {
        scope.launch {
            try {
                printQueue.dismiss(entry.id)
                // Reached only if dismiss returned without throwing, so this line records a
                // completed removal.
                FileLogger.i("UnprintedBanner", "Operator removed id=${entry.id} invoice=${entry.invoiceNumber} " +
                    "(${entry.status}) from the unprinted list on $screen")
            } catch (e: Exception) {
                // The error is only logged; invoke has no return value, so the caller gets no
                // failure signal from here.
                FileLogger.w("UnprintedBanner", "Remove from the unprinted list failed for id=${entry.id}: ${e.message}")
            }
        }
    }
}
