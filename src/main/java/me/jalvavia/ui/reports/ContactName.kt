/*
 * Maps a Contact to its name property for display as text.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.Contact

internal object ContactName : (Contact) -> String {
    override fun invoke(contact: Contact) = contact.name
}
