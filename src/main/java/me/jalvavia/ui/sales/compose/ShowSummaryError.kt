package me.jalvavia.ui.sales.compose

import me.jalvavia.util.NetworkErrorHandler

/** Surface [e] through the standard Error state with its user-facing message. */
internal fun InvoiceViewModel.showSummaryError(e: Exception) {
    // The screen shows only the parsed user message, not the exception text.
    val networkError = NetworkErrorHandler.parseException(e)
    _uiState.value = InvoiceUiState.Error(networkError.userMessage)
}
