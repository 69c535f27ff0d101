/*
 * Fills the category lazy row with one item per column of categories. Each column stacks its
 * categories vertically with gap between them. Every category becomes either a LargeGroupTile or a
 * GroupButton, depending on largeTiles. A category is shown as selected only while not searching
 * and when its id matches selectedCategory. A column's width is taken from fitted at the column's
 * index, falling back to buttonWidth when fitted is null or has no entry for that column.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.unit.Dp
import me.jalvavia.data.model.article.Category

/**
 * Sadržaj kategorijske trake: stupci kategorija kao gumbi (GroupButton) ili velike pločice (LargeGroupTile).
 */
internal class SalesGroupsPanelRowContent(
    private val columns: List<List<Category>>,
    private val gap: Dp,
    private val largeTiles: Boolean,
    private val searching: Boolean,
    private val selectedCategory: Category?,
    private val tileColors: TileColors,
    private val tileFrame: CategoryTileFrame,
    private val fitted: List<Dp>?,
    private val buttonWidth: Dp,
    private val onCategorySelect: (Category) -> Unit,
    private val scale: Float,
    private val largeTileMetrics: LargeTileMetrics
) : (LazyListScope) -> Unit {

    override fun invoke(row: LazyListScope) {
        // Keys are the column's ids joined by commas, so the columns [1,2] and [3] get the keys
        // "1,2" and "3". A column therefore keeps its item identity when it moves to another
        // index. Lazy list keys must be distinct, so no two columns may hold the same id sequence.
        row.itemsIndexed(
            columns,
            // ključ po kategorijama u stupcu, ne po indeksu stupca
            key = { _, column -> column.joinToString(",") { it.id.toString() } }
        ) { colIdx, column ->
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // Categories are laid out top to bottom in list order.
                column.forEach { category ->
                    if (largeTiles) {
                        // Only the large tile takes an icon, the frame and the metrics. The
                        // selection and width rules are the same as for the button.
                        LargeGroupTile(
                            name = category.name,
                            icon = categoryTileIcon(category),
                            selected = !searching && selectedCategory?.id == category.id,
                            accent = tileColors.groupAccent(category.id),
                            frame = tileFrame,
                            width = fitted?.getOrNull(colIdx) ?: buttonWidth,
                            onClick = { onCategorySelect(category) },
                            scale = scale,
                            metrics = largeTileMetrics
                        )
                    } else {
                        // The button variant shows only the name, with the same selection, accent
                        // and width logic.
                        GroupButton(
                            name = category.name,
                            selected = !searching && (selectedCategory?.id == category.id),
                            accent = tileColors.groupAccent(category.id),
                            width = fitted?.getOrNull(colIdx) ?: buttonWidth,
                            onClick = { onCategorySelect(category) },
                            scale = scale
                        )
                    }
                }
            }
        }
    }
}
