/*
 * Callback that passes the captured context and phone number to dial.
 */
package me.jalvavia.ui.contacts

import android.content.Context

internal class DialAction(private val context: Context, private val phone: String) : () -> Unit {
    override fun invoke() = dial(context, phone)
}
