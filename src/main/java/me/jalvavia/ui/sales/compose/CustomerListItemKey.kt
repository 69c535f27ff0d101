package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact

// Maps a list index to the key built from the index and the item at that index.
internal class CustomerListItemKey(
    private val key: (index: Int, item: Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    /**
     * The index must be below items.size, or the lookup throws.
     */
    override fun invoke(index: Int) = key.invoke(index, items[index])
}
