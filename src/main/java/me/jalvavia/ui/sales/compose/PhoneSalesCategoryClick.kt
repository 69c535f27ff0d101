package me.jalvavia.ui.sales.compose

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import me.jalvavia.data.model.article.Category

/**
 * The Prodaja phone layout's category click.
 *
 * 1) Clears an active search first, so switching the group ends the search.
 *
 * 2) Dismisses the on-screen keyboard and clears focus.
 *
 * 3) Selects the clicked category.
 */
internal class PhoneSalesCategoryClick(
    private val state: PhoneSalesState,
    private val actions: PhoneSalesActions,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : (Category) -> Unit {
    override operator fun invoke(group: Category) {
        // An empty query is sent only when a search is active, so a plain group switch triggers no
        // extra search call.
        if (state.searchQuery.isNotEmpty()) {
            actions.onSearch("")
        }
        // The controller may be null. Then only the focus is cleared.
        keyboardController?.hide()
        focusManager.clearFocus()
        // Runs last, after any search has been cleared.
        actions.onSelectCategory(group)
    }
}
