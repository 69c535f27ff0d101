/*
 * Turns a row click into a call passing the contact's id.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact

internal class ContactClickAction(private val onContactClick: (Int) -> Unit, private val contact: Contact) : () -> Unit {
    override fun invoke() = onContactClick(contact.id)
}
