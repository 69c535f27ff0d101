package me.jalvavia.ui.sales.compose

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Clears the search query, hides the keyboard and drops focus from the search bar.
 */
internal class CustomerSearchBarClearAction(
    private val onQueryChange: (String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : () -> Unit {
    override fun invoke() {
        onQueryChange("")
        // The controller may be null, and then only the keyboard step is skipped. The query is
        // still cleared and focus still dropped.
        keyboardController?.hide()
        focusManager.clearFocus()
    }
}
