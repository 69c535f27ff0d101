/*
 * Turns a per-invoice key function into an index-based key by looking up the invoice in items.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

private class ItemKeyAt(
    private val key: (InvoiceListResponse) -> Any,
    private val items: List<InvoiceListResponse>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
