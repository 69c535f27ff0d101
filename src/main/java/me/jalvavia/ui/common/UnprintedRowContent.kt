package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date

import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.util.print.PrintQueueService

/** Test tag prefix of a row's "Mark printed" button; the entry id follows after a colon. */
const val UNPRINTED_ROW_DISMISS = "unprinted_row_dismiss"

/** Test tag prefix of a row's "Try again" button; the entry id follows after a colon. */
const val UNPRINTED_ROW_RETRY = "unprinted_row_retry"

/**
 * Content of one unprinted-receipt `Card`: a status dot (or spinner while printing), the invoice/time line, the
 * reason line, and the row's dismiss and retry buttons.
 */
@Composable
internal fun ColumnScope.UnprintedRowContent(
    reason: UnprintedRowReason,
    failedTone: Color,
    entry: PrintQueueEntry,
    onDismissEntry: ((PrintQueueEntry) -> Unit)?,
    drain: PrintQueueService.DrainState,
    onRetry: ((List<PrintQueueEntry>) -> Unit)?,
    timeFmt: SimpleDateFormat,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Small leading padding so the dot doesn't graze the card edge.
            .padding(
                start = 14.dp,
                top = 6.dp,
                end = 4.dp,
                bottom = 6.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tone decides the indicator, the reason colour, whether dismiss appears and whether
        // retry is enabled.
        when (reason.tone) {
            // The 10dp spinner is 2dp wider than the dot, so the text on printing rows starts 2dp
            // further right.
            UnprintedRowTone.PRINTING -> CircularProgressIndicator(
                modifier = Modifier.size(10.dp),
                strokeWidth = 1.5.dp,
                color = MaterialTheme.colorScheme.primary,
            )
            // FAILED = failed-tone dot; every other tone = amber dot.
            else -> Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(
                        if (reason.tone == UnprintedRowTone.FAILED) failedTone else WebTone.AMBER.text,
                    ),
            )
        }
        // weight(1f) gives the text column whatever width the buttons leave, so long lines
        // ellipsize instead of pushing the buttons off the row. Date reads createdAt as epoch
        // milliseconds.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // Short invoice id + time the entry was queued.
            Text(
                text = "${shortInvoiceNo(entry.invoiceNumber, entry.id)} · ${timeFmt.format(Date(entry.createdAt))}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Reason sub-line.
            Text(
                text = reason.text,
                style = MaterialTheme.typography.bodySmall,
                color = when (reason.tone) {
                    // Matches the FAILED dot.
                    UnprintedRowTone.FAILED -> failedTone
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // FAILED rows get a dismiss action.
        if (reason.tone == UnprintedRowTone.FAILED) {
            // The tag appends entry.id so each row's button can be found on its own. A null
            // onDismissEntry leaves the button shown but inert.
            TextButton(
                onClick = { onDismissEntry?.invoke(entry) },
                modifier = Modifier.semantics { testTag = "$UNPRINTED_ROW_DISMISS:${entry.id}" }
                    .semantics(properties = RemoveEntryContentDescription(entry)),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
                contentPadding = ROW_BUTTON_PADDING,
            ) { Text("Mark printed", style = MaterialTheme.typography.labelMedium) }
        }
        // Per-row retry; disabled while a drain is running or while this row is printing.
        TextButton(
            onClick = { onRetry?.invoke(listOf(entry)) },
            modifier = Modifier.semantics { testTag = "$UNPRINTED_ROW_RETRY:${entry.id}" }
                .semantics(properties = RetryContentDescription(entry)),
            enabled = when {
                // Checked first: while any drain is running, every row's retry is disabled, not
                // only the printing row's. A null onRetry leaves the button enabled but inert, and
                // a retry always sends a one-entry list.
                drain.active ->
                    false
                reason.tone == UnprintedRowTone.PRINTING ->
                    false
                else -> true
            },
            contentPadding = ROW_BUTTON_PADDING,
        ) { Text("Try again", style = MaterialTheme.typography.labelMedium) }
    }
}
