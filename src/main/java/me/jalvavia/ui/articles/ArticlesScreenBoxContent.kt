/*
 * Lays out the articles page inside a width-aware box. It reads the box's maxWidth to pick a
 * column count and a side gutter, then stacks an animated header above a single body area. The
 * body is chosen by a when cascade over the UI state: a skeleton for the first load, an error
 * state with retry, an empty state whose icon, title and action depend on the search text and
 * active filters, or the list wrapped in pull-to-refresh. Most state arrives as State holders and
 * is handed down unread; only uiState is read here.
 */
package me.jalvavia.ui.articles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasLinearProgress
import me.jalvavia.ui.common.AtlasPullToRefresh
import me.jalvavia.ui.common.CardListSkeleton
import me.jalvavia.ui.common.ListEmptyState
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.noResultsTitle

/** Articles page content laid out inside the screen's BoxWithConstraints. */
@Suppress("DEPRECATION")
@Composable
internal fun BoxWithConstraintsScope.BoxContent(
    shortScreen: Boolean,
    headerShown: Boolean,
    loadFailed: Boolean,
    filtersOn: Boolean,
    onNavigateToCreate: () -> Unit,
    searchQuery: State<String>,
    viewModel: ArticlesViewModel,
    uiStateHolder: State<ArticlesUiState>,
    selectedCategory: State<CategoryPick>,
    selectedProductType: State<ProductType?>,
    sort: State<ArticleSort>,
    listState: LazyListState,
    onNavigateToEdit: (Int) -> Unit
) {
    // Property delegation reads uiStateHolder.value at each use, so this composable recomposes
    // when the state changes.
    val uiState by uiStateHolder
    // maxWidth comes from the BoxWithConstraints scope, so the column count follows the space
    // actually given to the box.
    val columns = articleColumns(maxWidth)
    val pageGutter = articlePageGutter(maxWidth)
    // The child rows below add their own 16 dp horizontal inset, so subtracting it here keeps
    // their content at pageGutter from the edge; for example, a 24 dp gutter gives 8 dp column
    // padding plus 16 dp inset.
    val horizontalGutter = pageGutter - 16.dp
    // Keyed on columns and shortScreen, so the log runs on entry and again only when one of them
    // changes, not on every recomposition.
    LaunchedEffect(columns, shortScreen) { logScreenLayout(columns, shortScreen) }
    Column(Modifier.fillMaxSize().padding(horizontal = horizontalGutter)) {
        // The header row collapses upwards when hidden.
        AnimatedVisibility(
            visible = headerShown,
            enter = expandVertically(expandFrom = Alignment.Top) +
                fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) +
                fadeOut(),
            content = {
                ArticlesScreenAnimatedVisibilityContent(
                    loadFailed, searchQuery, viewModel, uiStateHolder, selectedCategory, selectedProductType, sort,
                ).invoke(this)
            },
        )
        // The first matching branch wins. With products already shown, loading falls through to
        // the list, and a failure outranks the empty state, so an empty list after an error shows
        // the error.
        when {
            uiState.products.isEmpty() && uiState.isLoading -> {
                // Placeholder rows while the first page loads.
                CardListSkeleton(
                    8,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp)
                )
            }
            // Retry goes to the view model's last action; the message is taken from uiState.error.
            loadFailed -> ListErrorState(
                title = "Artikli nisu učitani",
                message = uiState.error,
                onRetry = viewModel::retryLastAction
            )
            uiState.products.isEmpty() -> ListEmptyState(
                icon = if (searchQuery.value.isNotEmpty() || filtersOn) {
                    // A query of only spaces counts here (isNotEmpty) but not for the title below
                    // (isNotBlank).
                    AppIcons.noResults
                } else {
                    AppIcons.articles
                },
                title = when {
                    // A non-blank query outranks filters, so when both apply the title names the
                    // query.
                    searchQuery.value.isNotBlank() -> noResultsTitle(searchQuery.value)
                    filtersOn -> "Nema artikala za ove filtere"
                    else -> "Nema artikala"
                },
                actionLabel = when {
                    // Unlike the title, filters come first here; with a query and no filters there
                    // is neither label nor action. This branch order must match onAction below.
                    filtersOn -> "Poništi filtere"
                    searchQuery.value.isEmpty() -> "Dodaj prvi artikal"
                    else -> null
                },
                onAction = when {
                    // Pairs with the "Poništi filtere" label above; an empty query without filters
                    // pairs with the add action instead.
                    filtersOn -> ResetFiltersAction(viewModel)
                    searchQuery.value.isEmpty() -> onNavigateToCreate
                    else -> null
                },
                actionIcon = if (filtersOn) AppIcons.close else AppIcons.add,
                secondaryAction = filtersOn
            )
            else -> {
                // Thin progress bar while the list reloads.
                if (uiState.isReloading) {
                    // The bar is shown only while isReloading is set and sits above the list at 2
                    // dp tall.
                    AtlasLinearProgress(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(2.dp)
                    )
                }
                // The pull indicator follows isRefreshing, a separate flag from isReloading, so a
                // pull refresh and a reload can show different indicators.
                AtlasPullToRefresh(
                    refreshing = uiState.isRefreshing,
                    onRefresh = PullRefreshAction(viewModel),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The holders are passed on rather than their values, so the list reads
                    // uiState and searchQuery itself.
                    ArticlesListContent(
                        listState = listState,
                        columns = columns,
                        uiState = uiStateHolder,
                        onNavigateToEdit = onNavigateToEdit,
                        searchQuery = searchQuery
                    )
                }
            }
        }
    }
}
