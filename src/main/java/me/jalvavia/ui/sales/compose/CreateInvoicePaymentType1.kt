/*
 * Maps a payment item to its type string, typed as a CharSequence.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

private object CreateInvoicePaymentType1 : (InvoiceRequest.PaymentItem) -> CharSequence {
    override operator fun invoke(it: InvoiceRequest.PaymentItem): CharSequence {
        return it.type
    }
}
