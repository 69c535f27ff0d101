package me.jalvavia.ui.sales.compose

/** Raise the deposit pre-check flag. */
internal fun InvoiceViewModel.markCheckingDepositBeforeInvoice() {
    // applyCashDepositOutcome clears this flag whatever the outcome.
    _isCheckingDepositBeforeInvoice.value = true
}
