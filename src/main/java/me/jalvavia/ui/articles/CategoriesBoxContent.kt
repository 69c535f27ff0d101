/*
 * Picks what the categories box shows from the UI state: a pulsing skeleton while loading with no
 * categories, an error panel with retry when loading failed, an empty state offering to add a
 * category, or a lazy list. The list groups categories into sections by type. Each section is a
 * header plus one rounded card of rows separated by dividers. The empty-state button and every row
 * get actions built around the shared editing state passed in. Side gutter and card border come
 * from the box's maxWidth, the tablet flag and the dark theme.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.ListEmptyState
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.SkeletonPulse
import me.jalvavia.ui.common.atlasListCardHairline
import me.jalvavia.ui.common.atlasListGutter

/** Lista kategorija ili skeleton / greška / prazno — `BoxWithConstraintsScope` iz `CategoriesScreen`. */
@Composable
internal fun BoxWithConstraintsScope.CategoriesBoxContent(
    tablet: Boolean,
    loadFailed: Boolean,
    listState: LazyListState,
    uiState: State<CategoriesUiState>,
    viewModel: CategoriesViewModel,
    editing: MutableState<CategoryEdit?>,
) {
    val gutter = atlasListGutter(maxWidth, tablet)
    val isDark = AtlasFormColors.isDark()
    val cardHairline = atlasListCardHairline(tablet, isDark)
    when {
        // The skeleton needs both conditions, so a reload that still holds earlier categories
        // keeps showing the list instead of the skeleton.
        uiState.value.isLoading && uiState.value.categories.isEmpty() -> SkeletonPulse { skeletonContent(gutter) }
        // This branch comes before the emptiness check, so when loadFailed is true the error panel
        // replaces the list even if categories are present.
        loadFailed -> ListErrorState(
            title = "Kategorije nisu učitane",
            detail = uiState.value.error,
            retry = categoriesRetryAction(viewModel),
        )
        uiState.value.categories.isEmpty() -> ListEmptyState(
            icon = AppIcons.categories,
            title = "Nema kategorija",
            subtitle = null,
            actionLabel = "Dodaj prvu kategoriju",
            onAction = remember { categoriesAddAction(editing) },
        )
        else -> {
            // kategorije razdijeljene po tipu artikla
            val categories = uiState.value.categories
            // Keyed on categories, so sections are regrouped only when the list compares unequal
            // to the previous one, not on every recomposition.
            val sections = remember(categories) { categorySections(categories) }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(start = gutter, top = 10.dp, end = gutter, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An error that arrives while categories exist shows as one row at the top, keyed
                // "error", instead of replacing the list.
                uiState.value.error?.let { err ->
                    item("error") { CategoriesErrorRow(err, viewModel) }
                }
                for ((type, sectionCategories) in sections) {
                    // The "h-" and "g-" prefixes keep a type's header key and card key apart; keys
                    // stay unique only while each type appears once in sections.
                    item(key = "h-${type.name}") { CategorySectionHeader(type, sectionCategories) }
                    item(key = "g-${type.name}") {
                        // The whole section is a single lazy item, so its rows are composed
                        // together rather than one by one.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .then(
                                    if (cardHairline) Modifier.border(1.dp, AtlasFormColors.divider, RoundedCornerShape(14.dp))
                                    else Modifier
                                ),
                        ) {
                        sectionCategories.forEachIndexed { i, cat ->
                            if (i > 0) HorizontalDivider(color = AtlasFormColors.divider)
                            // Keyed on cat, so the click action is rebuilt only when that category
                            // changes.
                            CategoryRow(cat, onClick = remember(cat) { categoryEditAction(cat, editing) })
                        }
                        }
                    }
                }
            }
        }
    }
}
