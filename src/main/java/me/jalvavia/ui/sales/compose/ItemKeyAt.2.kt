package me.jalvavia.ui.sales.compose

// Maps a list index to the key of the item at that index.
public class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
