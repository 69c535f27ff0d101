package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

/**
 * Turns a per-category key function into one that takes an index into the given list.
 */
internal class ItemKeyAt(
    private val key: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
