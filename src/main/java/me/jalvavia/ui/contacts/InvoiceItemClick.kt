/*
 * Click handler that opens the invoice screen for one of the contact's invoices, passing the
 * contact's id and name together with the invoice id.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.invoices.InvoicesComposeActivity

/**
 * Each instance captures its own context, contact and invoice, one per list row.
 */
internal class InvoiceItemClick(
    private val context: Context,
    private val contact: Contact,
    private val invoice: InvoiceListResponse,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            InvoicesComposeActivity.forContact(
                context = context,
                customerId = contact.id,
                partnerName = contact.name,
                invoiceId = invoice.id,
            ),
        )
    }
}
