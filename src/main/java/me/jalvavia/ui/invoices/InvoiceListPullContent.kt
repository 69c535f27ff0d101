/*
 * Hosts the success-state list: a full-size lazy column takes its padding from the gutter and its
 * items from an InvoiceListContent built from the same days, state holders and callbacks this
 * class receives.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab

/**
 * Content slot of ``AtlasPullToRefresh`` for the success state. Renders
 * the ``LazyColumn`` with the date-grouped list.
 */
internal class InvoiceListPullContent(
    private val gutter: Dp,
    private val listState: LazyListState,
    private val days: List<Pair<String, List<InvoiceListResponse>>>,
    private val uiState: State<InvoiceListUiState>,
    private val selectedTab: State<InvoiceTab>,
    private val zone: ZoneId,
    private val onInvoiceClick: (InvoiceListResponse) -> Unit,
    private val viewModel: InvoiceListViewModel,
) {
    /**
     * Invoked from the pull-to-refresh content with its box scope. The State holders are passed on
     * unread, so InvoiceListContent reads the current uiState and selectedTab whenever the list
     * content is built.
     */
    @Composable
    operator fun invoke(
        scope: BoxScope,
    ) {
        // The horizontal gutter matches the tabs' padding, so rows line up under them. The 24.dp
        // bottom padding leaves room below the trailing spinner or failed-page pill.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = gutter,
                top = 6.dp,
                end = gutter,
                bottom = 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = InvoiceListContent(days, uiState, selectedTab, zone, onInvoiceClick, viewModel),
        )
    }
}
