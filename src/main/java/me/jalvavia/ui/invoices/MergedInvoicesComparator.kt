/*
 * Orders invoices by descending listDatetime; null datetimes sort after all others.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceListResponse

private fun comparator() = Comparator<InvoiceListResponse> { a, b ->
    compareValues(b.listDatetime, a.listDatetime)
}
