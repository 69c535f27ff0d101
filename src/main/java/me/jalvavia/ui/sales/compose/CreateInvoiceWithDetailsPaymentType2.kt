/*
 * Returns the type of a payment item as a CharSequence, taken as is.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

private object CreateInvoiceWithDetailsPaymentType2 : (InvoiceRequest.PaymentItem) -> CharSequence {
    override operator fun invoke(it: InvoiceRequest.PaymentItem): CharSequence {
        return it.type
    }
}
