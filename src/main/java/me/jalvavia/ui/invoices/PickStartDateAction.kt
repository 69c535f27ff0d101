/*
 * Marks the start date as the one being picked through shared state.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

class PickStartDateAction(
    private val picking: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        picking.value = "start"
    }
}
