/*
 * Click handler that passes its payment method to the selection callback only when isAllowed is
 * true, otherwise doing nothing.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.PaymentMethod

private class PaymentMethodCardClick(
    private val isAllowed: Boolean,
    private val onPaymentMethodSelected: (PaymentMethod) -> Unit,
    private val method: PaymentMethod,
) : () -> Unit {
    override fun invoke() = if (isAllowed) onPaymentMethodSelected(method) else Unit
}
