/*
 * Draws a horizontally scrolling chip row that shows the selected product type as a single chip,
 * and nothing when no type is selected. Tapping the chip calls onClearType, which is passed
 * straight through as the click handler.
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
        // The check smart-casts selectedType to non-null for displayName below.
        if (selectedType != null) {
            item {
                ListChip(selectedType.displayName, ChipStyle.ON, true, onClearType)
            }
        }
    }
}
