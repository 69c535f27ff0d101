package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

/**
 * Turns a per-category content-type function into one that takes an index into the given list.
 */
internal class ItemContentTypeAt(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
