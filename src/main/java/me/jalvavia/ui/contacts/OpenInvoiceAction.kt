/*
 * Click handler that starts InvoiceComposeActivity with the contact under the extra key
 * buyer_contact; the Serializable cast picks the putExtra overload for serializable values.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import android.content.Intent
import java.io.Serializable
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity

internal class OpenInvoiceAction(private val context: Context, private val contact: Contact) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, InvoiceComposeActivity::class.java).putExtra("buyer_contact", contact as Serializable))
    }
}
