/*
 * Click handler for one category chip that reports that category's id to the callback as a single
 * pick.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category

internal class CategoryChipClick(
    private val onCategory: (CategoryPick) -> Unit,
    private val category: Category,
) : () -> Unit {
    override fun invoke() {
        onCategory(CategoryPick.One(category.id))
    }
}
