/*
 * Draws one journal entry in a column: a divider unless it is first, then an expandable invoice
 * row or a deposit row. Whether an invoice is open is whether its key is in the shared openRows
 * list, and toggling adds or removes that key.
 */
package me.jalvavia.ui.reports

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import me.jalvavia.data.model.report.JournalEntry
import me.jalvavia.ui.common.AtlasFormColors

/** One journal entry: a divider between rows, then its invoice or deposit row. */
internal class JournalEntrySlot(
    private val index: Int,
    private val entry: JournalEntry,
    private val zone: ZoneId,
    private val timeFormat: DateTimeFormatter,
    private val openRows: SnapshotStateList<String>,
    private val key: String,
) {
    @Composable
    fun ColumnScope.Render() {
        // Index 0 gets no divider, so dividers fall only between rows.
        if (index > 0) HorizontalDivider(color = AtlasFormColors.divider)
        val invoice = entry.invoice
        val deposit = entry.deposit
        // An INVOICE entry with a null invoice falls through to the deposit check, and with
        // neither object only the divider shows.
        if (entry.entryType == "INVOICE" && invoice != null) {
            val expanded = key in openRows
            // Remembered per list and key so recompositions reuse the same toggle.
            val onToggle = remember(openRows, key) {
                { if (!openRows.remove(key)) openRows.add(key) }
            }
            JournalInvoiceRow(invoice, zone, timeFormat, expanded, onToggle)
        } else if (deposit != null) {
            JournalDepositRow(deposit, zone, timeFormat)
        }
    }
}
