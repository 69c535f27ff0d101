package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

/**
 * A true waiter state is ignored when canSettleIssuer is false, so onConfirm then always receives
 * false.
 */
internal class ConfirmStorno(
    private val onConfirm: (Boolean) -> Unit,
    private val canSettleIssuer: Boolean,
    private val settleIssuingWaiterDelegate: MutableState<Boolean>,
) : () -> Unit {
    // The waiter is only settled when the issuer can be settled at all.
    override operator fun invoke() =
        onConfirm(canSettleIssuer && settleIssuingWaiterDelegate.value)
}
