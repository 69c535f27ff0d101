/*
 * Shows a removable chip for the active payment-method filter, labelled from its code, whose
 * removal reports the filters with only paymentMethod cleared.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.util.PaymentMethodLabels

class PaymentMethodFilterChip(
    private val code: String,
    private val onChange: (InvoiceFilters) -> Unit,
    private val filters: InvoiceFilters
) {
    @Composable
    fun LazyItemScope.Content() {
        // The code is mapped to its label for invoice screens.
        val label = PaymentMethodLabels.forInvoiceScreens(code)
        RemovableChip(
            label,
            {
                onChange(filters.copy(paymentMethod = null))
            }
        )
    }
}
