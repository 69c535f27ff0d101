package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.Contact

// Customer list of the dialog, followed by a "no results" item when the search matches nothing.
internal class CustomerSelectionDialogListContent(
    private val filteredCustomers: List<Contact>,
    private val onCustomerSelected: (Contact) -> Unit,
    private val uiScale: Float,
    private val searchQuery: MutableState<String>,
) : (LazyListScope) -> Unit {
	/**
	 * The same list is passed as items and as the shape list, so row indices match in both.
	 */
	override fun invoke(scope: LazyListScope) { scope.items(
                count = filteredCustomers.size,
                contentType = CustomerListItemContentType(filteredCustomers),
                itemContent = CustomerListItemContent(
                    filteredCustomers,
                    filteredCustomers,
                    onCustomerSelected,
                    uiScale
                )
            )


            // No results message
            if (filteredCustomers.isEmpty() && searchQuery.value.isNotBlank()) { scope.item(
                content = ComposableSingletonsCustomerSelectionDialog.lambda1,
            ) }

    }
}
