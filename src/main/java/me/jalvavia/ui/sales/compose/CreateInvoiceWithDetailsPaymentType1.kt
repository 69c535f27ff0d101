/*
 * Maps a payment item to its type string, returned as a CharSequence, unchanged.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

private object CreateInvoiceWithDetailsPaymentType1 : (InvoiceRequest.PaymentItem) -> CharSequence {
    override operator fun invoke(it: InvoiceRequest.PaymentItem): CharSequence {
        return it.type
    }
}
