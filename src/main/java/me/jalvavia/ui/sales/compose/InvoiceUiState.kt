/*
 * Closed set of invoice UI states: three loading phases, an error with two flags, and success.
 */
package me.jalvavia.ui.sales.compose

sealed class InvoiceUiState {
    object Loading : InvoiceUiState()
    object LoadingProducts : InvoiceUiState()
    object CreatingInvoice : InvoiceUiState()
    data class Error(val message: String, val isRetryable: Boolean = false, val isInfo: Boolean = false) : InvoiceUiState()
    object Success : InvoiceUiState()
}
