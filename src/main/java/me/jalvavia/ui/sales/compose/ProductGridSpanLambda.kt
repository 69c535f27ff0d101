/*
 * Adapts a span function that takes an item into one that takes an index, resolving items[index]
 * and passing the scope through unchanged.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ProductGridSpanLambda<T>(
    private val inner: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        inner.invoke(scope, items[index])
}
