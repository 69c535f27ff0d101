package me.jalvavia.ui.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The leading chip of the filter row, rendered with [ChipStyle.ON]
 *  ahead of the [CategoryChipItem]s. */
internal class AllCategoryChip(
    private val name: String,
    private val onCategory: (CategoryPick) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on onCategory, so recompositions reuse one click object until the callback
        // changes.
        val click = remember(onCategory) {
            AllCategoryClick(onCategory)
        }
        ListChip(name, ChipStyle.ON, true, click)
    }
}
