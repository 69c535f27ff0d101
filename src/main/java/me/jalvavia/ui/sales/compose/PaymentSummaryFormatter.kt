/*
 * Renders one payment item as "type:amount", usable directly as a joinToString transform.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

internal object PaymentSummaryFormatter : (InvoiceRequest.PaymentItem) -> CharSequence {
    override fun invoke(p: InvoiceRequest.PaymentItem): CharSequence = "${p.type}:${p.amount}"
}
