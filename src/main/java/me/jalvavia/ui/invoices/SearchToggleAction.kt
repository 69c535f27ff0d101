/*
 * Toggles whether search is open on each call.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

class SearchToggleAction(
    private val viewModel: InvoiceListViewModel,
    private val searchOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // Closing the search also clears the query
        if (searchOpen.value) {
            // The clear happens while search still reads as open, before the flip below.
            viewModel.setSearch("")
        }
        searchOpen.value = !searchOpen.value
    }
}
