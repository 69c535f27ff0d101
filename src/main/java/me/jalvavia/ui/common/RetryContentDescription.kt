package me.jalvavia.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Sets the semantics `contentDescription` of an entry's retry button, naming the entry's short
 *  invoice number. */
internal class RetryContentDescription(
    private val entry: PrintQueueEntry,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Mirrors the remove button's label, using the same shortInvoiceNo call.
        semantics.contentDescription = "Ponovi štampu za račun ${shortInvoiceNo(entry.invoiceNumber, entry.id)}"
    }
}
