package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Otvara zbirnu fakturu preko `onOpenInvoice` callback-a, ako i faktura i
 * callback postoje.
 */
internal class OpenSumAction(
    private val sum: InvoiceListResponse?,
    private val onOpenInvoice: ((InvoiceListResponse, Boolean) -> Unit)?,
) : () -> Unit {
    override operator fun invoke() {
        // Does nothing on a null sum or callback; the second argument is always false.
        sum?.let { onOpenInvoice?.invoke(it, false) }
    }
}
