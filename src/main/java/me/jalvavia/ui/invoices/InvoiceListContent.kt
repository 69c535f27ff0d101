package me.jalvavia.ui.invoices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab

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
                InvoiceListDateSectionHeader(
                    date = header,
                    invoices = rows,
                    isComplete = isComplete,
                    tab = selectedTab.value,
                )
            }
            // Compose rejects duplicate keys within one list, so an invoice id must appear only
            // once across all loaded days and pages.
            scope.items(
                items = rows,
                key = { invoice -> invoice.id },
            ) { invoice ->
                InvoiceListRow(
                    invoice = invoice,
                    zone = zone,
                    onClick = { onInvoiceClick(invoice) },
                    onVoidClick = { viewModel.requestVoid(invoice) },
                    uiState = uiState,
                )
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
                scope.item("next-page-failed") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.loadNextPage() }
                            .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Couldn't load more \u2014 tap to retry",
                        )
                    }
                }
            }
        }
    }
}
