/*
 * Keys each column by its first category's id, so an empty column throws.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.article.Category

internal object ColumnKey : (Int, List<Category>) -> Any {
    override fun invoke(index: Int, column: List<Category>) = column.first().id
}
