package me.jalvavia.data.model.invoice

/**
 * Filters for invoice queries
 * Supports filtering by date, POS terminal, operator, payment methods, and contact
 */
data class InvoiceFilters(
    /**
     * Start date filter
     */
    val startDate: String? = null,

    /**
     * End date filter
     */
    val endDate: String? = null,

    /**
     * POS Terminal ID filter
     */
    val posTerminalId: Int? = null,

    /**
     * Operator code filter
     */
    val operatorCode: String? = null,

    /**
     * Payment method filter
     */
    val paymentMethod: String? = null,

    /**
     * Contact/Customer ID filter
     */
    val contactId: Int? = null
) {
    /**
     * Check if any filters are active
     */
    val hasActiveFilters: Boolean
        get() {
            // Only null counts as unset, so an empty operatorCode or paymentMethod, or a
            // posTerminalId of 0, still reports active filters. Any new filter field must be added
            // here too.
            return startDate != null ||
                   endDate != null ||
                   posTerminalId != null ||
                   operatorCode != null ||
                   paymentMethod != null ||
                   contactId != null
        }
}
