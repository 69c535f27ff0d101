/*
 * Wraps invoice-opening callbacks as no-argument actions; one tolerates a missing invoice or
 * callback, the other always fires.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Otvara zadanu fakturu preko `onOpenInvoice` callback-a, ako i faktura i
 * callback postoje.
 */
internal class OpenLinkedInvoiceAction(
    private val invoice: InvoiceListResponse?,
    private val onOpenInvoice: ((InvoiceListResponse, Boolean) -> Unit)?,
) : () -> Unit {
    override operator fun invoke() {
        // Does nothing if either the invoice or the callback is null; the flag passed is always
        // false.
        invoice?.let { onOpenInvoice?.invoke(it, false) }
    }
}

/**
 * Both the invoice and the callback are non-null here, so every invoke calls onInvoiceClick.
 */
internal class OpenInvoiceAction(
    private val onInvoiceClick: (InvoiceListResponse) -> Unit,
    private val invoice: InvoiceListResponse,
) : () -> Unit {
    override fun invoke() { onInvoiceClick(invoice) }
}
