/*
 * Turns a per-invoice content-type function into the index-based form by looking up the invoice in
 * items.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

private class ItemContentTypeAt(
    private val contentType: (InvoiceListResponse) -> Any?,
    private val items: List<InvoiceListResponse>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
