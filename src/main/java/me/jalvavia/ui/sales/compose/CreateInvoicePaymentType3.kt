/*
 * Maps each payment item to its type field, returned as a CharSequence.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

private object CreateInvoicePaymentType3 : (InvoiceRequest.PaymentItem) -> CharSequence {
    override operator fun invoke(it: InvoiceRequest.PaymentItem): CharSequence {
        return it.type
    }
}
