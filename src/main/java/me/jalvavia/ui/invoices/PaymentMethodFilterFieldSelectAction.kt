/*
 * Runs when one payment-method filter entry is picked, as a plain () -> Unit.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

internal class PaymentMethodFilterFieldSelectAction(
    private val onSelect: (String?) -> Unit,
    private val code: String?,
    private val open: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The shared open flag is cleared first, then the entry's code is passed on; null is
        // passed through unchanged.
        open.value = false
        onSelect(code)
    }
}
