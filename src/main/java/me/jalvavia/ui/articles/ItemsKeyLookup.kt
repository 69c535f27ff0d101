/*
 * Maps an index to its item's key; the index must be within items.
 */
package me.jalvavia.ui.articles

private class ItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = key.invoke(items[i])
}
