package me.jalvavia.ui.sales.compose

/** Transition the surface into its "creating invoice" busy state. */
internal fun InvoiceViewModel.showCreatingInvoice() {
    // Replaces whatever state was showing, including an earlier Error.
    _uiState.value = InvoiceUiState.CreatingInvoice
}
