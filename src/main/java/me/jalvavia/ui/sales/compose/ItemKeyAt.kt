/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

private class ItemKeyAt(
    private val key: (CartItem) -> Any,
    private val items: List<CartItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
