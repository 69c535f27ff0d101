package me.jalvavia.ui.sales.compose

/** Raise the deposit page-load check flag. */
internal fun InvoiceViewModel.markCheckingDepositOnLoad() {
    // applyPageLoadDepositOutcome clears this flag whatever the outcome.
    _isCheckingDepositOnLoad.value = true
}
