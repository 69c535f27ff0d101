/*
 * A function object that forwards each phone number, with its held context, to dial.
 */
package me.jalvavia.ui.support

import android.content.Context
import me.jalvavia.ui.contacts.dial

internal class SupportPhoneDial(val context: Context) : (String) -> Unit {
    override fun invoke(phone: String) {
        dial(context, phone)
    }
}
