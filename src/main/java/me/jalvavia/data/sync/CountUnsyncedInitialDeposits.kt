/*
 * Counts unsynced initial-deposit outbox entries for a schema and terminal, taking the request's
 * posTerminalId when positive, else the session terminal.
 */
package me.jalvavia.data.sync

import me.jalvavia.data.model.invoice.InvoiceRequest

internal suspend fun InvoiceSubmissionService.countUnsyncedInitialDeposits(request: InvoiceRequest, schema: String): Int {
    val terminalId = request.posTerminalId.takeIf { it > 0 } ?: sessionManager.getTerminalId()
    return offlineDatabase.syncOutboxDao().countUnsyncedInitialDepositsForHold(schema, terminalId)
}
