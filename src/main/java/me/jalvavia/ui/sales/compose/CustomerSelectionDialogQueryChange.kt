package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/**
 * Writes the search bar's new text into the dialog's search query state.
 */
internal class CustomerSelectionDialogQueryChange(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores the raw text, blank included. The list's no-results check reads this same state.
        searchQuery.value = it
    }
}
