package me.jalvavia.ui.invoices

import android.util.Log
import me.jalvavia.JalvaViaApplication
import me.jalvavia.util.log.FileLogger

/**
 * Manual retry of an outbox row: runs `manualRetry` on the row, triggers an
 * outbox drain and reloads the invoice list. Failures are logged, not rethrown.
 */
suspend fun InvoiceListViewModel.manualRetryInvoiceSync(outboxId: Long) {
    val app = JalvaViaApplication.getInstance()
    try {
        // Order matters here: if manualRetry throws, neither the drain nor the list reload runs,
        // and the exception is only logged, never rethrown to the caller.
        app.offlineDatabase.syncOutboxDao().manualRetry(outboxId)
        Log.i("InvoiceListViewModel", "Manual retry triggered for outbox=$outboxId")
        FileLogger.i(
            "InvoiceListViewModel",
            "Manual retry triggered for outbox=$outboxId"
        )
        app.outboxProcessor.triggerDrain(true)
        loadInvoices(true)
    } catch (e: Exception) {
        Log.e(
            "InvoiceListViewModel",
            "Manual retry failed for outbox=$outboxId", e
        )
        FileLogger.e(
            "InvoiceListViewModel",
            "Manual retry failed for outbox=$outboxId", e
        )
    }
}
