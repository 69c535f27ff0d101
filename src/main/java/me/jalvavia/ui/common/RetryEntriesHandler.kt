package me.jalvavia.ui.common

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.PrinterCondition

/** Calls [PrintQueueService.manualRetry] for each of the given entries inside [scope]. Before that it
 *  stores a fresh [RetryTap] in [retryTap] (the batch size plus whether the printer reports available)
 *  and logs the request. A failure to enqueue one entry is logged and the rest are still retried. */
internal class RetryEntriesHandler(
    private val scope: CoroutineScope,
    private val app: JalvaViaApplication,
    private val screen: String,
    private val condition: PrinterCondition?,
    private val retryTap: MutableState<RetryTap?>,
    private val printQueue: PrintQueueService,
) : (List<PrintQueueEntry>) -> Unit {

    override fun invoke(entries: List<PrintQueueEntry>) {
        scope.launch {
            // If the availability check throws, the printer counts as unavailable, so the tap is
            // still recorded and the retries still run.
            val available = try { app.thermalPrinter.isAvailable() } catch (e: Exception) { false }
            // Set before any retry runs. The size is the whole batch even if some enqueues later
            // fail. An empty list stores a size of 0 and retries nothing.
            retryTap.value = RetryTap(entries.size, available)
            FileLogger.i("UnprintedBanner", "Operator requested reprint of ${entries.size} receipt(s) on $screen; " +
                "printerAvailable=${available}, told ${retryNotice(entries.size, available, condition).kind}" +
                "${condition?.let { " (printer reports ${it.name})" }.orEmpty()}")
            // Entries are retried one after another. Catching per entry keeps one failed enqueue
            // from skipping the remaining ones.
            entries.forEach { entry ->
                try {
                    printQueue.manualRetry(entry.id)
                } catch (e: Exception) {
                    FileLogger.w("UnprintedBanner", "Manual retry failed to enqueue for id=${entry.id}: ${e.message}")
                }
            }
        }
    }
}
