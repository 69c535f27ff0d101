package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

/** Maps a list index to the content type of the cart item at that position. */
internal class CartItemContentType(
    private val contentType: (CartItem) -> Any?,
    private val items: MutableList<CartItem>
) : (@ParameterName(name = "index") Int) -> Any? {
    /**
     * The live list is read, so an index at or past items.size throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
