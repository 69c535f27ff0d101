/*
 * Turns a per-item content-type function into an index-based one over the given list; an
 * out-of-range index throws.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem

private class ItemContentTypeAt(
    private val contentType: (CartItem) -> Any?,
    private val items: List<CartItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
