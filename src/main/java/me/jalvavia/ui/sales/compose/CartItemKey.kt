package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

/** Maps a list index to the key of the cart item at that position. */
internal class CartItemKey(
    private val key: (CartItem) -> Any,
    private val items: MutableList<CartItem>
) : (@ParameterName(name = "index") Int) -> Any {
    /**
     * The list is read at call time, so the index must be below items.size.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
