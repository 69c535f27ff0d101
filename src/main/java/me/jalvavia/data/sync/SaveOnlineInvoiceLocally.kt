/*
 * Mirrors an invoice into the local database by inserting its row, then lines built under the new
 * id. It returns that id and the line count.
 */
package me.jalvavia.data.sync

import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.sync.fiscal.PreSignService

internal suspend fun InvoiceSubmissionService.saveOnlineInvoiceLocally(
    localInvoice: OfflineInvoice,
    request: InvoiceRequest,
    preSigned: PreSignService.PreSignedInvoice?,
): Pair<Long, Int> {
    val localInvoiceId = offlineDatabase.offlineInvoiceDao().insert(localInvoice)
    val lines = buildMirrorLines(localInvoiceId, request, preSigned)
    // Empty lines skip insertAll, and the returned count is then 0.
    if (lines.isNotEmpty()) {
        offlineDatabase.offlineInvoiceLineDao().insertAll(lines)
    }
    return localInvoiceId to lines.size
}
