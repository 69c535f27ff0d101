/*
 * Gives every row a null content type, so all contact rows share one type.
 */
package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact

internal class IndexedItemContentType(private val items: List<Contact>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
