/*
 * Callable object that sets the shared showFilterSheet state to true; the articles top bar hands
 * it to FilterButton.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState

internal class ShowFilterSheetAction(private val showFilterSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showFilterSheet.value = true
    }
}
