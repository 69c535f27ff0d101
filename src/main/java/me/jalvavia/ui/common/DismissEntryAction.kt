package me.jalvavia.ui.common

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Passes [entry] to [onDismissEntry] when its remove button is tapped in the unprinted list. */
internal class DismissEntryAction(
    private val onDismissEntry: (PrintQueueEntry) -> Unit,
    private val entry: PrintQueueEntry,
) : () -> Unit {
    override fun invoke() {
        // Always passes the entry captured when this action was built.
        onDismissEntry(entry)
    }
}
