/*
 * Adapts a key function taking an index and a contact to the index-only form that lazy lists
 * expect.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact

internal class IndexedItemKey(
    private val key: (Int, Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    override fun invoke(it: Int) = key(it, items[it])
}
