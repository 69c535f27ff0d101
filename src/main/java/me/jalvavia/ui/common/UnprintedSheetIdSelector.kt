package me.jalvavia.ui.common

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Key selector for the items of the unprinted-receipts sheet: the entry's [PrintQueueEntry.id]. */
internal val UnprintedSheetIdSelector: (e: PrintQueueEntry) -> Long = { it.id }
