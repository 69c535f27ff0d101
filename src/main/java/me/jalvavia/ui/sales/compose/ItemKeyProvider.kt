/*
 * Turns a per-column key function into an index-only lookup by fetching columns[index] first.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.article.Category

internal class ItemKeyProvider(
    private val key: (Int, List<Category>) -> Any,
    private val columns: List<List<Category>>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, columns[index])
}
