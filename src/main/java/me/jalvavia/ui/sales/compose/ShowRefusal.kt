package me.jalvavia.ui.sales.compose

/** Surface a [reason]-carrying refusal through the standard Error state. */
internal fun InvoiceViewModel.showRefusal(reason: String) {
    // Refusals share the Error state, so they display like failures.
    _uiState.value = InvoiceUiState.Error(reason)
}
