package me.jalvavia.ui.sales.compose

// Maps a list index to the content type of the item at that index.
public class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The content type comes from the item, not the index. p1 must be within bounds.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
