/*
 * Renders the category chip at one index of the list, using a click handler that is remembered for
 * each callback and category pair.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.jalvavia.data.model.article.Category

/** One [ChipStyle.OFF] chip per category; tapping it picks that
 *  category via [CategoryPick.One]. */
internal class CategoryChipItem(
    private val items: List<Category>,
    private val onCategory: (CategoryPick) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val category = items[index]
        // Keyed on both values, so the same handler is reused until either of them changes.
        val click = remember(onCategory, category) {
            CategoryChipClick(onCategory, category)
        }
        ListChip(category.name, ChipStyle.OFF, onClick = click)
    }
}
