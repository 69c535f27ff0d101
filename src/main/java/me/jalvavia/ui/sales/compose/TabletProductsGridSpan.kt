/*
 * Adapts an item-based span function to the index-based form by looking up the product at that
 * index in items.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import me.jalvavia.data.model.Product

private class TabletProductsGridSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Product>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must fall within items; otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
