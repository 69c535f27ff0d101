/*
 * Opens the filter sheet by setting shared state to true, so repeated calls change nothing.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

class ShowFilterSheetAction(
    private val showFilterSheet: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showFilterSheet.value = true
    }
}
