/*
 * Tile click handler that passes its fixed group to the selection callback when invoked.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.article.Category

internal class GroupTileSelectAction(
    private val onCategorySelect: (Category) -> Unit,
    private val group: Category
) : () -> Unit {
    override fun invoke() = onCategorySelect(group)
}
