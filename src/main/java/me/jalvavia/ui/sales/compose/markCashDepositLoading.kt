/*
 * Sets the UI state to Loading, replacing whatever state was shown before.
 */
package me.jalvavia.ui.sales.compose

internal suspend fun InvoiceViewModel.markCashDepositLoading() {
            _uiState.value = InvoiceUiState.Loading
}
