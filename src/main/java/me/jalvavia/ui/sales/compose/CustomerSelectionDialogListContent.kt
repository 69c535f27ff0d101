/*
 * Builds the dialog's lazy list with one row for each filtered customer, followed by an optional
 * message item. Every row is drawn by CustomerListItemContent with filteredCustomers as both of
 * its lists, and all rows share a null content type. The no-results item is added only when the
 * list is empty and the query has non-blank text, so an empty query with no customers shows
 * nothing.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.jalvavia.R
import me.jalvavia.data.model.Contact

// Customer list of the dialog, followed by a "no results" item when the search matches nothing.
internal class CustomerSelectionDialogListContent(
    private val filteredCustomers: List<Contact>,
    private val onCustomerSelected: (Contact) -> Unit,
    private val uiScale: Float,
    private val searchQuery: MutableState<String>,
) : (LazyListScope) -> Unit {
	/**
	 * No key is given, so rows are tracked by position; count, content type and row content all
	 * index filteredCustomers.
	 */
	override fun invoke(scope: LazyListScope) { scope.items(
                count = filteredCustomers.size,
                contentType = CustomerListItemContentType(filteredCustomers),
                // Called inside a lambda: a class can't stand in for a composable lambda.
                itemContent = { index ->
                    CustomerListItemContent(
                        filteredCustomers,
                        filteredCustomers,
                        onCustomerSelected,
                        uiScale
                    )(this, index)
                }
            )


            // No results message
            if (filteredCustomers.isEmpty() && searchQuery.value.isNotBlank()) { scope.item {
                // The padding and text style here don't change with uiScale, unlike the rows.
                Text(
                    stringResource(R.string.no_results),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } }

    }
}
