/*
 * Draws a horizontally scrolling chip row with at most one chip: while the category selection is
 * None, a "Bez kategorije" chip is shown, and tapping it sets the category to All. The other
 * parameters are not read here.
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
    // animateContentSize animates the row's size when the chip appears or goes away.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .animateContentSize(),
    ) {
        if (selectedCategory == CategoryPick.None) {
            item {
                // The tap sets All rather than toggling, which removes the None selection and so
                // this chip too.
                ListChip("Bez kategorije", ChipStyle.ON, true) { onCategory(CategoryPick.All) }
            }
        }
    }
}
