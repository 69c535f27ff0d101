/*
 * Draws the invoice row at one index of items, sending a click on it to onInvoiceClick and a sync
 * retry to the view model.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.time.ZoneId
import me.jalvavia.data.model.invoice.InvoiceListResponse

internal class ItemContent(
    private val items: List<InvoiceListResponse>,
    private val zone: ZoneId,
    private val onInvoiceClick: (InvoiceListResponse) -> Unit,
    private val viewModel: InvoiceListViewModel,
    private val uiState: State<InvoiceListUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this lookup throws IndexOutOfBoundsException.
        val response = items[index]
        // The customer shows only when no contact filter is set: a contactId of null gives true,
        // and any contactId gives false.
        InvoiceListItem(
            invoice = response,
            zone = zone,
            onClick = OpenInvoiceAction(onInvoiceClick, response),
            onRetrySync = RetryInvoiceSyncAction(viewModel),
            showCustomer = uiState.value.filters.contactId == null,
        )
    }
}
