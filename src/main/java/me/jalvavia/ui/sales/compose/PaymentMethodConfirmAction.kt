/*
 * Confirm handler that reads the selected payment method and invoice type at call time and calls
 * onConfirm only when a method is selected that the current invoice type allows.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod

private class PaymentMethodConfirmAction(
    private val selectedPaymentMethod: MutableState<PaymentMethod?>,
    private val selectedInvoiceType: MutableState<InvoiceType>,
    private val onConfirm: (InvoiceType, PaymentMethod) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val method = selectedPaymentMethod.value
        // An absent selection and a disallowed method both end as null, so confirming then does
        // nothing.
        val methodForInvoice =
            method?.takeIf { selectedInvoiceType.value.isPaymentMethodAllowed(it) }
        if (methodForInvoice != null) {
            onConfirm(selectedInvoiceType.value, methodForInvoice)
        }
    }
}
