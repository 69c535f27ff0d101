/*
 * Shows a removable chip for the contact filter whose removal reports the filters with only
 * contactId cleared.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.invoice.InvoiceFilters

class ContactFilterChip(
    private val contactName: String?,
    private val onChange: (InvoiceFilters) -> Unit,
    private val filters: InvoiceFilters
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null contact name falls back to a fixed label.
        val label = contactName ?: "Partner"
        RemovableChip(
            label,
            {
                onChange(filters.copy(contactId = null))
            }
        )
    }
}
