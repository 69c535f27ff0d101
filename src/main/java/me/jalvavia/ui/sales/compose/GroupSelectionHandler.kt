package me.jalvavia.ui.sales.compose

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import me.jalvavia.data.model.article.Category

/**
 * Selects a group, first clearing any search query, hiding the keyboard and
 * dropping focus.
 */
internal class GroupSelectionHandler(
    private val searchQuery: String,
    private val actions: TabletSalesActions,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : (Category) -> Unit {
    override fun invoke(group: Category) {
        // Selecting a group also drops the search query.
        if (searchQuery.isNotEmpty()) actions.onSearch("")
        // Dismiss the keyboard and clear focus before selecting.
        keyboardController?.hide()
        // Focus is cleared even when there is no keyboard controller.
        focusManager.clearFocus()
        // Selection runs last, after the query is cleared. The query is the one captured at
        // construction, so onSearch is skipped when it was already empty.
        actions.onSelectCategory(group)
    }
}
