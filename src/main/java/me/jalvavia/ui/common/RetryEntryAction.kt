package me.jalvavia.ui.common

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Invokes [onRetry] with a single-element list holding [entry] when its retry button is tapped in
 *  the unprinted list. */
internal class RetryEntryAction(
    private val onRetry: (List<PrintQueueEntry>) -> Unit,
    private val entry: PrintQueueEntry,
) : () -> Unit {
    override fun invoke() {
        // A per-row retry uses the batch handler, so its RetryTap records a batch size of one.
        onRetry(listOf(entry))
    }
}
