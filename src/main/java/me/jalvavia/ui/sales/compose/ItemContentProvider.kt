package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.article.Category

/** Content type for each column; no distinct type is used. */
internal class ItemContentProvider(
    private val columns: List<List<Category>>
) : (Int) -> Any? {
    /**
     * An index outside columns throws before null is returned.
     */
    override fun invoke(index: Int): Any? {
        columns[index]
        return null
    }
}
