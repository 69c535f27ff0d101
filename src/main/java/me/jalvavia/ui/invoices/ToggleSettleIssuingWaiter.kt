/*
 * Inverts the given MutableState Boolean on each call, so two calls restore its original value.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

internal class ToggleSettleIssuingWaiter(private val settleIssuingWaiterDelegate: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        settleIssuingWaiterDelegate.value = !settleIssuingWaiterDelegate.value
    }
}
