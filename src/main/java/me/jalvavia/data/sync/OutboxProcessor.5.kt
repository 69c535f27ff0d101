package me.jalvavia.data.sync

import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.util.log.FileLogger

class OutboxProcessor(
    private val offlineDatabase: OfflineDatabase
) {

    companion object {
        private const val TAG = "OutboxProcessor"
    }

    /**
     * Persist the FIC assigned for an invoice outbox entry back onto the matching
     * offline invoice row.
     *
     * Best-effort: failures are logged, never thrown. If the lookup or update misses,
     * the gap is logged to the offline file log.
     */
    private suspend fun persistFicOnInvoice(outboxId: Long, fic: String?) {
        // A null or blank FIC returns before any database access, so updateFic is never called
        // with an empty value.
        if (fic == null || fic.isBlank()) return
        try {
            val outbox = offlineDatabase.syncOutboxDao().getById(outboxId)
            if (outbox == null) {
                FileLogger.w(
                    TAG,
                    "FIC not persisted: outbox=$outboxId disappeared before the invoice could record it"
                )
                return
            }
            // Entries of other types return without logging, since their entityId does not name an
            // offline invoice.
            if (outbox.entityType != "invoice") {
                // Defensive — never assume the outbox shape.
                return
            }
            val updated = offlineDatabase.offlineInvoiceDao().updateFic(outbox.entityId, fic)
            // Zero updated rows means no offline invoice matches entityId.
            if (updated == 0) {
                FileLogger.w(
                    TAG,
                    "FIC not persisted: no offline_invoices row for outbox=$outboxId entity=${outbox.entityId} — a local reprint of this invoice will print a blank JIKR"
                )
            }
        } catch (e: Exception) {
            FileLogger.w(TAG, "Failed to persist FIC on invoice for outbox=$outboxId: ${e.message}")
        }
    }

}
