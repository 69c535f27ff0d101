/*
 * Returns a payment item's type as a CharSequence, unchanged from the item.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

private object CreateInvoicePaymentType2 : (InvoiceRequest.PaymentItem) -> CharSequence {
    override operator fun invoke(it: InvoiceRequest.PaymentItem): CharSequence {
        return it.type
    }
}
