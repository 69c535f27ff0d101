/*
 * Turns a failed order send into an error state that carries the parsed user-facing message.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.util.NetworkErrorHandler

internal suspend fun InvoiceViewModel.showOrderSendError(e: Exception) {
            val parsed = NetworkErrorHandler.parseException(e)
            _uiState.value = InvoiceUiState.Error(parsed.userMessage)
}
