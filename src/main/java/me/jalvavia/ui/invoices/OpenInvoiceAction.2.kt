package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Binds one invoice to the click callback, so the row needs no argument.
 */
internal class OpenInvoiceAction(
    private val onInvoiceClick: (InvoiceListResponse) -> Unit,
    private val invoice: InvoiceListResponse,
) : () -> Unit {
    override fun invoke() { onInvoiceClick(invoice) }
}
