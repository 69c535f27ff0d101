/*
 * Turns an item-based key function into an index-based one by looking up items[index].
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product

private class TabletProductsGridKey(
    private val key: (Any) -> Any,
    private val items: List<Product>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
