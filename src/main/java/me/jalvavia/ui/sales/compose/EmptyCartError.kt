package me.jalvavia.ui.sales.compose

/** Cart is empty — the invoice is not created and the cashier is told why. */
internal class EmptyCartError(private val model: InvoiceViewModel) {
    suspend operator fun invoke() {
        // This replaces whatever UI state was showing, so payment must be confirmed again.
        model._uiState.value = InvoiceUiState.Error(
            "Korpa je prazna — račun nije kreiran. Potvrdite naplatu ponovo.",
        )
    }
}
