/*
 * Maps an index to its item's content type; the index must be in range.
 */
package me.jalvavia.ui.articles

private class ItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any?{
    override fun invoke(i: Int) = contentType.invoke(items[i])
}
