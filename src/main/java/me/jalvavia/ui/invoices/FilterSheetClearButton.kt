/*
 * Shows a text button in a row that calls the supplied clear callback, but only while filters are
 * active.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.invoice.InvoiceFilters

class FilterSheetClearButton(
    private val filters: InvoiceFilters,
    private val onClear: () -> Unit
) {
    @Composable
    fun RowScope.Content() {
        // With no active filter nothing is composed, so the row holds no button.
        if (filters.hasActiveFilters) {
            TextButton(
                onClick = onClear,
                content = InvoiceListScreenLambdas.clearFiltersLabel
            )
        }
    }
}
