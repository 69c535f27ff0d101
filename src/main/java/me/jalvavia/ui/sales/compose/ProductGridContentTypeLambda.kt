/*
 * Adapts a per-item content-type function to an index, reading items[index] first.
 */
package me.jalvavia.ui.sales.compose

class ProductGridContentTypeLambda<T>(
    private val inner: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = inner.invoke(items[index])
}
