/*
 * Click handler that passes email to sendEmail when it is present; a null email makes the click do
 * nothing.
 */
package me.jalvavia.ui.contacts

import android.content.Context

internal class MailAction(private val email: String?, private val context: Context) : () -> Unit {
    override fun invoke() {
        val address = email
        if (address != null) {
            sendEmail(context, address)
        }
    }
}
