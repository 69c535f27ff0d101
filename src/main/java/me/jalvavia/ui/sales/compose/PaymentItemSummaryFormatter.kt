package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceRequest

/** Renders a payment item as "TYPE:amount". */
internal object PaymentItemSummaryFormatter : (InvoiceRequest.PaymentItem) -> CharSequence {
    /**
     * Uses each field's own string form, e.g. CASH and 12.50 give "CASH:12.50".
     */
    override fun invoke(it: InvoiceRequest.PaymentItem): CharSequence = "${it.type}:${it.amount}"
}
