package me.jalvavia.ui.common

import androidx.compose.runtime.MutableState

import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.printer.PrinterCondition

/** Opens the unprinted-receipts list sheet: logs the open, clears any stale retry tap and shows the
 *  sheet by turning [sheetOpen] on. */
internal class OpenUnprintedListAction(
    private val screen: String,
    private val unprinted: List<PrintQueueEntry>,
    private val condition: PrinterCondition?,
    private val retryTap: MutableState<RetryTap?>,
    private val sheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A null condition is logged as "ok".
        FileLogger.i("UnprintedBanner", "Operator opened unprinted-receipts list on $screen " +
            "(${unprinted.size} entries, printer=${condition?.name ?: "ok"})")
        // Cleared before the sheet opens so a notice from an earlier retry tap is not shown over
        // the freshly opened list.
        retryTap.value = null
        sheetOpen.value = true
    }
}
