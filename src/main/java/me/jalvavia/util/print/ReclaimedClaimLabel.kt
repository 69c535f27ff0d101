/*
 * Formats a queue entry as its id and invoice number for logs.
 */
package me.jalvavia.util.print

import me.jalvavia.data.database.entity.PrintQueueEntry

internal val ReclaimedClaimLabel: (PrintQueueEntry) -> CharSequence =
    { "id=${it.id} invoice=${it.invoiceNumber}" }
