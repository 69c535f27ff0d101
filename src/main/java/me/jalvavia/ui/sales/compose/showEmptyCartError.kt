/*
 * Sets an error state saying the cart is empty and nothing was sent.
 */
package me.jalvavia.ui.sales.compose

internal suspend fun InvoiceViewModel.showEmptyCartError() {
            _uiState.value = InvoiceUiState.Error("Korpa je prazna — narudžbina nije poslata.")
}
