package me.jalvavia.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Sets the semantics `contentDescription` of an entry's remove button, naming the entry's short
 *  invoice number. */
internal class RemoveEntryContentDescription(
    private val entry: PrintQueueEntry,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The invoice number goes through shortInvoiceNo together with entry.id. The retry
        // button's label is built separately in the same way.
        semantics.contentDescription = "Ukloni račun ${shortInvoiceNo(entry.invoiceNumber, entry.id)} sa liste"
    }
}
