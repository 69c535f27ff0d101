/*
 * Renders the body of a category filter dropdown inside the caller's column: a fixed
 * all-categories row, a divider, then one row per category in list order. A null selectedCategory
 * means no filter. The current choice is shown with primary colour and bold text. Any click first
 * reports the choice through onCategorySelect, with null for the all row. It then closes the menu
 * by writing false to the caller-owned expanded state.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.common.AppIcons

@Composable
internal fun ColumnScope.CategoryDropdownContent(
    onCategorySelect: (Category?) -> Unit,
    selectedCategory: Category?,
    categories: List<Category>,
    categoryDropdownExpanded: MutableState<Boolean>
) {
    // This row counts as selected exactly when selectedCategory is null; its icon tint, label
    // style and leading slot all switch on that one check.
    DropdownMenuItem(
        text = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    AppIcons.selectAll,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selectedCategory == null) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "Sve kategorije",
                    color = if (selectedCategory == null) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (selectedCategory == null) FontWeight.Bold else FontWeight.Normal
                )
            }
        },
        onClick = {
            onCategorySelect(null)
            categoryDropdownExpanded.value = false
        },
        leadingIcon = if (selectedCategory == null) {
            {}
        } else null
    )
    // Separates the unfiltered choice from the concrete categories.
    HorizontalDivider()
    // Rows match by id rather than object equality, so a selected Category with the same id as a
    // row highlights that row even when it is a different instance.
    categories.forEach { cat ->
        val isSelected = (selectedCategory?.id == cat.id)
        // Only the selected row gets a non-null but empty leading slot, so no icon is drawn yet
        // that row alone lays out a leading slot.
        DropdownMenuItem(
            text = {
                Text(
                    text = cat.name,
                    color = if (isSelected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                onCategorySelect(cat)
                categoryDropdownExpanded.value = false
            },
            leadingIcon = if (isSelected) {
                {}
            } else null
        )
    }
}
