/*
 * Emits one OrderRow per order, in list order, at the shared uiScale.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListScope
import me.jalvavia.data.model.invoice.InvoiceListResponse

internal class SortedOrdersLazyContent(
    private val sortedOrders: List<InvoiceListResponse>,
    private val uiScale: Float,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Keying by id keeps each item's state with its order across re-sorts, and LazyColumn
        // requires unique keys.
        lazyColumn.items(sortedOrders.size, key = { sortedOrders[it].id }) { index ->
            val order = sortedOrders[index]
            OrderRow(order = order, uiScale = uiScale)
        }
    }
}
