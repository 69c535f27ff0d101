/*
 * Writes each Boolean it receives into the given MutableState, replacing the previous value
 * whatever it was.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

internal class SettleIssuingWaiterChanged(private val settleIssuingWaiterDelegate: MutableState<Boolean>) : (Boolean) -> Unit {
    override operator fun invoke(it: Boolean) {
        settleIssuingWaiterDelegate.value = it
    }
}
