/*
 * Click handler that opens the invoice screen for a contact by id and name, without picking a
 * particular invoice.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.invoices.InvoicesComposeActivity

internal class ViewAllInvoicesClick(
    private val context: Context,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            InvoicesComposeActivity.forContact(context, contact.id, contact.name),
        )
    }
}
