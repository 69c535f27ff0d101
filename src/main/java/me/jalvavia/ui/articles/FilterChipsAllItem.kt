/*
 * Draws a horizontally scrolling row with one "Sve" chip that is always shown and carries the item
 * total once loading ends. Its click handler is empty, so tapping it does nothing. For example,
 * total 42 with loading false gives "Sve · 42".
 */
package me.jalvavia.ui.articles

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.article.ProductType

@Suppress("DEPRECATION")
@Composable
private fun FilterChipsRow(
    total: Int,
    loading: Boolean,
    selectedCategory: CategoryPick,
    selectedType: ProductType?,
    onCategory: (CategoryPick) -> Unit,
    onClearType: () -> Unit
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .animateContentSize(),
    ) {
        // While loading the count is left out.
        item { ListChip(if (loading) "Sve" else "Sve · $total", ChipStyle.ON) {} }
    }
}
