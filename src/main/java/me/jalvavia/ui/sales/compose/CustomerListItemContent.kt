/*
 * Draws one row of a lazy customer list when called with the item scope and the row index. The
 * contact comes from items, but the corner shape and the last-row test come from
 * filteredCustomers, so both lists must match in size and order; the dialog passes the same list
 * for both. Each row is a clipped Column on surfaceVariant, with a divider on every row after the
 * first, and then a CustomerListItem whose click sends that row's contact to onCustomerSelected.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AtlasFormColors

// Row content of the customer list: the rows form one rounded block, separated by dividers.
internal class CustomerListItemContent(
    private val items: List<Contact>,
    private val filteredCustomers: List<Contact>,
    private val onCustomerSelected: (Contact) -> Unit,
    private val uiScale: Float,
) : @Composable (LazyItemScope, Int) -> Unit {
	/**
	 * The LazyItemScope argument is taken but not used.
	 */
	@Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; the list's count is taken from filteredCustomers.
        val customer = items[index]
                val isLastItem = index == filteredCustomers.lastIndex
                // Shape: use rounded corners only for first and last items
                val shape = when {
                    // Checked first because a single row is both index 0 and the last index, so it
                    // gets all four corners.
                    filteredCustomers.size == 1 -> RoundedCornerShape(14.dp)
                    // With three rows, index 0 rounds the top, index 2 rounds the bottom and index
                    // 1 stays square.
                    index == 0 -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
                    isLastItem -> RoundedCornerShape(bottomStart = 14.dp, bottomEnd = 14.dp)
                    else -> RoundedCornerShape(0.dp)
                }

                // Clipping comes before background, so the fill follows the rounded shape.
                Column(
                    modifier = Modifier
                        .clip(shape)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // Divider between items
                    if (index > 0) {
                        // The divider sits at the top of each later row, so no line appears above
                        // the first row or below the last.
                        HorizontalDivider(
                            color = AtlasFormColors.divider
                        )
                    }

                    // Each row passes its own customer to the click lambda.
                    CustomerListItem(
                        customer = customer,
                        onClick = { onCustomerSelected(customer) },
                        uiScale = uiScale
                    )
                }
    }
}
