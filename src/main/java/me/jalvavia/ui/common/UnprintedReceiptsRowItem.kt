package me.jalvavia.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.PrinterCondition

/**
 * One row of the unprinted receipts sheet: a card for the entry at [index], labelled with the
 * reason it has not printed yet under the current printer [condition].
 */
@Composable
internal fun LazyItemScope.UnprintedReceiptsRowItem(
    items: List<PrintQueueEntry>,
    index: Int,
    condition: PrinterCondition?,
    onDismissEntry: (PrintQueueEntry) -> Unit,
    drain: PrintQueueService.DrainState,
    onRetry: (PrintQueueEntry) -> Unit,
    timeFmt: SimpleDateFormat,
) {
    // index must lie within items; an out-of-range index throws instead of drawing an empty row.
    val entry = items[index]
    // The label depends on the printer condition as well as the entry, so it can change while the
    // entry stays the same.
    val reason = unprintedRowReason(entry.status, entry.lastError, condition)
    // Follows the dark or light theme; see WebTone.text.
    val redText = WebTone.RED.text
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        UnprintedRowContent(reason, redText, entry, onDismissEntry, drain, { it.forEach(onRetry) }, timeFmt)
    }
}
