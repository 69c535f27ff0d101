/*
 * Draws the full chip row in a fixed order: the "Sve" total chip always comes first, then a chip
 * for the selected product type if there is one, then "Bez kategorije" when the category selection
 * is None. The order of the item calls sets the order on screen. The type chip's tap clears the
 * type, and the category chip's tap sets the category to All.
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
        // The null check smart-casts selectedType, so displayName can be read without a safe call.
        if (selectedType != null) {
            item { ListChip(selectedType.displayName, ChipStyle.ON, true, onClearType) }
        }
        // Only None adds this chip; any other category adds nothing after the type chip.
        if (selectedCategory == CategoryPick.None) {
            item {
                ListChip("Bez kategorije", ChipStyle.ON, true) { onCategory(CategoryPick.All) }
            }
        }
    }
}
