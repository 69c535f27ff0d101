/*
 * Reports the filters with the payment method replaced by the selected code, where null clears
 * that filter.
 */
package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceFilters

class PaymentMethodFilterChanged(
    private val onChange: (InvoiceFilters) -> Unit,
    private val filters: InvoiceFilters
) : Function1<String?, Unit> {
    override fun invoke(it: String?) {
        onChange(filters.copy(paymentMethod = it))
    }
}
