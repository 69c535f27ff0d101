/*
 * Click handler for one contact entry: hands the whole Contact to onPick, then calls close.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.Contact

internal class ContactDropdownPick(
    private val onPick: (Contact) -> Unit,
    private val contact: Contact,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPick(contact)
        close()
    }
}
