/*
 * Renders the articles header inside an animated-visibility block: a search bar, a filter chip row
 * and, unless loading failed, a count line with a sort menu. Each child reads the current values
 * of the State holders passed in, so it recomposes when they change. Every user action is wrapped
 * in a small action object that forwards to the view model.
 */
package me.jalvavia.ui.articles

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.ui.common.ListSearchBar

/**
 * Holds State objects rather than plain values, so the reads happen inside invoke during
 * composition. loadFailed is a plain Boolean, fixed when the instance is built.
 */
internal class ArticlesScreenAnimatedVisibilityContent(
    private val loadFailed: Boolean,
    private val searchQuery: State<String>,
    private val viewModel: ArticlesViewModel,
    private val uiState: State<ArticlesUiState>,
    private val selectedCategory: State<CategoryPick>,
    private val selectedProductType: State<ProductType?>,
    private val sort: State<ArticleSort>,
) : @Composable
(AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column {
            ListSearchBar(
                query = searchQuery.value,
                onQueryChange = SetSearchQueryAction(
                    viewModel = viewModel,
                ),
                placeholder = "Naziv, šifra ili barkod",
            )
            // The loading flag groups as (isLoading and no products yet) or loadFailed. Chips
            // therefore show as loading on a first load or after a failure, but not while an
            // already filled list reloads.
            FilterChipsRow(
                categories = uiState.value.categories,
                selectedCategory = selectedCategory.value,
                selectedType = selectedProductType.value,
                total = uiState.value.totalItems,
                loading = uiState.value.isLoading && uiState.value.products.isEmpty() || loadFailed,
                onCategory = SelectCategoryAction(
                    viewModel = viewModel,
                ),
                onClearType = ClearProductTypeAction(
                    viewModel = viewModel,
                ),
            )
            // After a failure the whole count and sort row is hidden, leaving only the search bar
            // and the chips.
            if (!loadFailed) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 16.dp,
                            top = 0.dp,
                            end = 8.dp,
                            bottom = 0.dp,
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives the text all remaining width, which pushes the sort menu to
                    // the end of the row.
                    Text(
                        text = when {
                            // The loading text appears only while nothing is loaded yet. During a
                            // reload with products present, the previous total stays visible.
                            uiState.value.isLoading && uiState.value.products.isEmpty() -> "Učitavanje…"
                            else -> articlesCount(uiState.value.totalItems)
                        },
                        modifier = Modifier
                            .weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                    SortMenu(
                        sort = sort.value,
                        onSort = SetSortAction(
                            viewModel = viewModel,
                        ),
                    )
                }
            }
        }
    }
}
