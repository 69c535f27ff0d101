package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Otvara zadanu fakturu preko `onOpenInvoice` callback-a, ako i faktura i
 * callback postoje.
 */
internal class OpenInvoiceAction(
    private val invoice: InvoiceListResponse?,
    private val onOpenInvoice: ((InvoiceListResponse, Boolean) -> Unit)?,
) : () -> Unit {
    override operator fun invoke() {
        // Does nothing if either the invoice or the callback is null; the second argument is
        // always false.
        invoice?.let { onOpenInvoice?.invoke(it, false) }
    }
}
