/*
 * Uses each invoice's id as its key in the lazy list.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

private object InvoiceIdKey : (InvoiceListResponse) -> Any {
    override fun invoke(it: InvoiceListResponse): Any = it.id
}
