package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasPullToRefresh
import me.jalvavia.ui.common.CardListSkeleton
import me.jalvavia.ui.common.ListEmptyState
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.ListSearchBar
import me.jalvavia.ui.common.atlasListGutter
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.noResultsTitle

/**
 * `LazyListScope` content for the invoice list. Each date group renders
 * a header item followed by its rows; rows have stable keys. After the
 * groups comes at most one trailing item: a footer spinner while a page
 * loads (skipped on pull-to-refresh) or a "couldn't load more" pill when
 * the next page failed.
 */
internal class InvoiceListContent(
    private val days: List<Pair<String, List<InvoiceListResponse>>>,
    private val uiState: State<InvoiceListUiState>,
    private val selectedTab: State<InvoiceTab>,
    private val zone: ZoneId,
    private val onInvoiceClick: (InvoiceListResponse) -> Unit,
    private val viewModel: InvoiceListViewModel,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        days.forEachIndexed { dayIndex, (header, rows) ->
            // A day section is complete unless it is the last loaded day
            // and more pages may still follow.
            val isComplete = dayIndex < days.lastIndex || !uiState.value.hasMore
            // Prefixing the index keeps header keys unique even when two groups share the same
            // header string.
            scope.item(key = "d-$dayIndex-$header") {
                DayHeaderItem(header, rows, isComplete, selectedTab)(this)
            }
            // Compose rejects duplicate keys within one list. Local rows (they carry an outboxId)
            // count their ids apart from the backend's, so their keys are marked.
            scope.items(
                count = rows.size,
                key = { index -> rows[index].let { if (it.outboxId != null) "local-${it.id}" else it.id } },
            ) { index ->
                ItemContent(rows, zone, onInvoiceClick, viewModel, uiState)(this, index)
            }
        }
        when {
            // This branch is checked first, so when a retry sets isLoading, the spinner replaces
            // the failure pill.
            uiState.value.isLoading && !uiState.value.isRefreshing -> {
                // Pagination spinner at the bottom, only when the
                // pull-to-refresh isn't already in flight.
                scope.item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                }
            }
            uiState.value.nextPageFailed && !uiState.value.isLoading -> {
                // Footer pill when the next page failed; tapping it
                // retries the next page.
                scope.item("next-page-failed") { NextPageFailedItem(viewModel)(this) }
            }
        }
    }
}

/**
 * The list screen's body: the search field while it is open, the tabs and the active filter chips
 * over the rows grouped by day. With no rows: a skeleton while the first page loads, the error
 * with a retry when it failed, else the empty state.
 */
@Composable
internal fun BoxWithConstraintsScope.InvoiceListContent(
    searchFocus: FocusRequester,
    viewModel: InvoiceListViewModel,
    zone: ZoneId,
    selectedTab: State<InvoiceTab>,
    searchOpen: MutableState<Boolean>,
    searchQuery: State<String>,
    uiState: State<InvoiceListUiState>,
    invoices: State<List<InvoiceListResponse>>,
    listState: LazyListState,
    onInvoiceClick: (InvoiceListResponse) -> Unit,
) {
    val gutter = atlasListGutter(maxWidth, isTabletScreen())
    val contactName = viewModel.contactName.collectAsState()
    val filters = uiState.value.filters
    Column(Modifier.fillMaxSize()) {
        if (searchOpen.value) {
            ListSearchBar(
                query = searchQuery.value,
                onQueryChange = SearchQueryHandler(viewModel),
                placeholder = "Pretraga",
                modifier = Modifier.padding(horizontal = gutter - 16.dp).focusRequester(searchFocus),
            )
        }
        InvoiceTabs(selectedTab.value, SelectTabHandler(viewModel), Modifier.padding(horizontal = gutter))
        if (filters.hasActiveFilters) {
            ActiveFilterChips(filters, zone, contactName.value, FiltersChangeHandler(viewModel), gutter)
        }
        val rows = invoices.value
        when {
            rows.isEmpty() && uiState.value.isLoading ->
                CardListSkeleton(4, Modifier.padding(horizontal = gutter, vertical = 6.dp))
            rows.isEmpty() && uiState.value.error != null -> ListErrorState(
                title = "Računi nisu učitani",
                message = uiState.value.error,
                onRetry = RetryLastActionHandler(viewModel),
            )
            rows.isEmpty() -> ListEmptyState(
                icon = if (searchQuery.value.isNotBlank()) AppIcons.noResults else AppIcons.receipt,
                title = if (searchQuery.value.isNotBlank()) noResultsTitle(searchQuery.value)
                else "Nema ${selectedTab.value.noneWord}",
                actionLabel = if (filters.hasActiveFilters) "Poništi filtere" else null,
                onAction = if (filters.hasActiveFilters) ClearFiltersHandler(viewModel) else null,
            )
            else -> AtlasPullToRefresh(
                refreshing = uiState.value.isRefreshing,
                onRefresh = PullRefreshHandler(viewModel),
                modifier = Modifier.fillMaxSize(),
            ) {
                InvoiceListPullContent(gutter, listState, groupByDay(rows, zone), uiState, selectedTab, zone, onInvoiceClick, viewModel)(this)
            }
        }
    }
}
