/*
 * Adds two actions to a top-bar row. An icon button runs the categories navigation callback, and a
 * FilterButton gets the filtersOn flag and an action that sets showFilterSheet to true.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import me.jalvavia.ui.common.FilterButton

@Composable
private fun RowScope.ArticlesTopBarActions(
    onNavigateToCategories: () -> Unit,
    filtersOn: Boolean,
    showFilterSheet: MutableState<Boolean>
) {
    IconButton(onClick = onNavigateToCategories) {
        Icon(Icons.Default.Category, contentDescription = "Categories")
    }
    // remember with no keys builds the action once and reuses it across recompositions, so
    // FilterButton gets the same callback object each time.
    FilterButton(filtersOn, remember { ShowFilterSheetAction(showFilterSheet) })
}
