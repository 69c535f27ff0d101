/*
 * Puts the UI state into CreatingInvoice, overwriting any previous state value.
 */
package me.jalvavia.ui.sales.compose

internal suspend fun InvoiceViewModel.markCreatingInvoice() {
            _uiState.value = InvoiceUiState.CreatingInvoice
}
