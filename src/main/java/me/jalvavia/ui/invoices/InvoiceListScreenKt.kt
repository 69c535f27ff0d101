/*
 * Renders the invoice list screen by collecting the view model's UI state, invoice list, selected
 * tab and search query flows, and turning their changes into paging, scrolling, focus and dialog
 * behaviour. Side effects watch connectivity, scroll position and the tab, filter and query keys,
 * and call back into the view model. Local remembered flags decide whether the search field is
 * open and whether the filter sheet is shown. The error dialog is layered on top only when a list
 * is already on screen.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import me.jalvavia.JalvaViaApplication
import me.jalvavia.R
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.ui.common.ListScreenTopAppBar
import me.jalvavia.ui.common.NetworkErrorDialog
import me.jalvavia.ui.common.dismissKeyboardOnTapOutside
import me.jalvavia.ui.common.useIsOffline

@Composable
fun InvoiceListScreen(
    viewModel: InvoiceListViewModel,
    onNavigateBack: () -> Unit,
    onInvoiceClick: (InvoiceListResponse) -> Unit
) {
    val uiState = viewModel.uiState.collectAsState()
    val invoices = viewModel.invoices.collectAsState()
    val selectedTab = viewModel.selectedTab.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val showFilterSheet = remember { mutableStateOf(false) }
    // The search field starts open when a query already exists, so a non-empty search stays
    // visible when the screen is composed again; later changes come only from the top bar actions.
    val searchOpen = remember { mutableStateOf(searchQuery.value.isNotEmpty()) }
    val searchFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Remembered without keys, so the zone is read once while the screen stays in composition.
    val zone = remember { JalvaViaApplication.instance.settingsManager.appZoneId }
    val isOffline = useIsOffline()
    
    // Holds the previous connectivity value so the effect below reacts to the offline-to-online
    // transition rather than to merely being online. It starts equal to isOffline, so the first
    // run never reports a reconnect.
    val wasOffline = remember { mutableStateOf(isOffline) }
    
    // Notify the view model when the network comes back
    LaunchedEffect(isOffline) {
        if (wasOffline.value && !isOffline) {
            // Just reconnected
            viewModel.onReconnected()
        }
        // Updated after the check so the comparison above always sees the value from before this
        // change.
        wasOffline.value = isOffline
    }

    val nearEnd = remember {
        // Wrapped in derivedStateOf so readers recompose only when the boolean flips, not on every
        // scroll frame. With 20 items, a last visible index of 16 gives 16 >= 16, which is true;
        // index 15 gives false. An empty list is always false.
        derivedStateOf {
            val li = listState.layoutInfo
            val last = li.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = li.totalItemsCount
            total > 0 && last >= total - 4
        }
    }
    // The size and hasMore keys re-run the check after a page arrives while the list is still near
    // the end, so further pages keep loading without more scrolling.
    LaunchedEffect(nearEnd.value, invoices.value.size, uiState.value.hasMore) {
        // Load the next page once the last visible item is within the final four items.
        if (nearEnd.value && uiState.value.hasMore && !uiState.value.isLoading) {
            viewModel.loadMore()
        }
    }
    // Scroll to top when tab, filters, or search change.
    val tab = selectedTab.value
    val filters = uiState.value.filters
    val query = searchQuery.value
    // Also runs on first composition, which puts the list at the top when the screen opens.
    LaunchedEffect(tab, filters, query) {
        listState.scrollToItem(0)
    }

    LaunchedEffect(searchOpen.value) {
        if (searchOpen.value) {
            // requestFocus throws if the requester is not yet attached to a focus target, so the
            // error is swallowed and the field simply stays unfocused.
            try {
                searchFocus.requestFocus()
            } catch (_: Throwable) { }
        }
    }

    Scaffold(
        modifier = Modifier.dismissKeyboardOnTapOutside(),
        topBar = {
            ListScreenTopAppBar(
                title = stringResource(R.string.invoices_title),
                onBack = onNavigateBack,
                actions = { TopBarActions(viewModel, searchOpen, searchQuery, uiState, showFilterSheet)(this) }
            )
        }
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding)) {
            InvoiceListContent(searchFocus, viewModel, zone, selectedTab, searchOpen, searchQuery, uiState, invoices, listState, onInvoiceClick)
        }
    }

    // Extended filters bottom sheet
    if (showFilterSheet.value) {
        // Extract values from state for use in the sheet
        val uiStateValue = uiState.value
        val filtersValue = uiStateValue.filters
        val tabValue = selectedTab.value
        val totalValue = uiStateValue.total
        val isLoadingValue = uiStateValue.isLoading
        
        val onFiltersChange: (InvoiceFilters) -> Unit = { newFilters ->
            viewModel.setFilters(newFilters)
        }
        val onClearFilters: () -> Unit = {
            viewModel.clearFilters()
        }
        // Remembered so the sheet receives the same dismiss lambda on each recomposition.
        val onDismiss = remember { { showFilterSheet.value = false } }
        
        InvoiceFilterSheet(
            filtersValue,
            tabValue,
            totalValue,
            isLoadingValue,
            zone,
            onFiltersChange,
            onClearFilters,
            onDismiss
        )
    }

    // Consolidated error handling.
    // The dialog is shown only while invoices are already listed.
    val shouldShowDialog = uiState.value.error != null && invoices.value.isNotEmpty()
    // When the list is empty, the message is null and no dialog is composed here, even if an error
    // is set.
    val errorMessage = if (shouldShowDialog) uiState.value.error else null

    errorMessage?.let { error ->
        NetworkErrorDialog(
            error = error,
            isRetryable = uiState.value.isErrorRetryable,
            onDismiss = { viewModel.clearError() },
            onRetry = { viewModel.retryLastAction() }
        )
    }
}
