/*
 * Draws the invoice list's top-bar actions, a search toggle and a filter button. The same
 * searchOpen state goes to the toggle action and to its icon, so both read one open flag.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import me.jalvavia.ui.common.FilterButton

internal class TopBarActions(
    private val viewModel: InvoiceListViewModel,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: State<String>,
    private val uiState: State<InvoiceListUiState>,
    private val showFilterSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(
            onClick = SearchToggleAction(viewModel, searchOpen),
            content = { SearchIcon(searchOpen, searchQuery).Content() },
        )
        // The button's active look follows hasActiveFilters, and remember keeps one click handler
        // across recompositions.
        FilterButton(
            active = uiState.value.filters.hasActiveFilters,
            onClick = remember { ShowFilterSheetAction(showFilterSheet) },
        )
    }
}
