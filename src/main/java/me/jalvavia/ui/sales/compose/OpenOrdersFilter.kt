package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.invoice.InvoiceListResponse

/**
 * Hides invoices whose IKOF was recorded in [map] less than 60 seconds ago.
 */
internal class OpenOrdersFilter(
    private val list: List<InvoiceListResponse>,
    private val map: Map<String, Long>,
) {

    operator fun invoke(): List<InvoiceListResponse> {
        val now = System.currentTimeMillis()

        // Entries are kept for under 60 000 ms: one recorded 59 000 ms ago still hides its
        // invoice, one recorded 60 000 ms ago does not.
        val active = map
            .filterValues { now - it < 60_000L }
            .keys

        // An invoice with no montenegroInvoice has a null IKOF and is never hidden.
        return list.filterNot { invoice ->
            invoice.montenegroInvoice?.ikof in active
        }
    }

}
