/*
 * Keys a row by its first product's id; an empty row makes first() throw.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.ProductResponse

private object RowKeySelector : (List<ProductResponse>) -> Any? {
    override fun invoke(row: List<ProductResponse>) = "row-${row.first().id}"
}
