/*
 * Click handler that passes phone to dial when it is present; a null phone makes the click do
 * nothing.
 */
package me.jalvavia.ui.contacts

import android.content.Context

internal class CallPhoneAction(private val phone: String?, private val context: Context) : () -> Unit {
    override fun invoke() {
        val number = phone
        if (number != null) {
            dial(context, number)
        }
    }
}
