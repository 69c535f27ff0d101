/*
 * Shows a removable chip with the given label for the date range filter.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.invoice.InvoiceFilters

class DateRangeFilterChip(
    private val label: String,
    private val onChange: (InvoiceFilters) -> Unit,
    private val filters: InvoiceFilters
) {
    @Composable
    fun LazyItemScope.Content() {
        RemovableChip(
            label,
            {
                // Both bounds are cleared at once, so removing the chip leaves neither a start nor
                // an end date.
                onChange(filters.copy(startDate = null, endDate = null))
            }
        )
    }
}
