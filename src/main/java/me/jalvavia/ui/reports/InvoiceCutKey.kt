/*
 * Uses each offline invoice's issue datetime string as its cut key.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.database.entity.OfflineInvoice

object InvoiceCutKey : (OfflineInvoice) -> String {
    override fun invoke(invoice: OfflineInvoice): String = invoice.issueDatetime
}
