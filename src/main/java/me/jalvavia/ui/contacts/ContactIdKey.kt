package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact

// Stable lazy-list key for a contact row: the contact's id.
internal object ContactIdKey : (Int, Contact) -> Any {
    /**
     * The index is ignored, so two contacts sharing an id would produce the same key.
     */
    override fun invoke(index: Int, item: Contact) = item.id
}
