/*
 * Adapts a per-item key function to an index, returning the key of items[index].
 */
package me.jalvavia.ui.sales.compose

class ProductListKeyLambda<T : Any>(
    private val inner: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = inner.invoke(items[index])
}
