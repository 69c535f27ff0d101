package me.jalvavia.ui.invoices

import me.jalvavia.data.model.invoice.InvoiceFilters

/**
 * Invoice-list state: loading and error flags, paging counters (page/totalPages/hasMore) and the
 * active filters.
 */
data class InvoiceListUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val isErrorRetryable: Boolean = false,
    val page: Int = 1,
    val nextPageFailed: Boolean = false,
    val totalPages: Int = 1,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val filters: InvoiceFilters = InvoiceFilters(),
)
