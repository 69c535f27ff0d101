package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sync.CashDepositCheckService

/**
 * Apply the outcome of the cash-deposit pre-check. A registered deposit proceeds
 * with invoice creation; a required deposit disallows deferring and opens the
 * deposit-entry dialog.
 */
internal fun InvoiceViewModel.applyCashDepositOutcome(outcome: CashDepositCheckService.DepositCheckOutcome) {
    // Cleared first, so the flag drops on both outcomes, before invoice creation starts.
    _isCheckingDepositBeforeInvoice.value = false
    when (outcome) {
        is CashDepositCheckService.DepositCheckOutcome.Registered -> proceedWithInvoiceCreation()
        is CashDepositCheckService.DepositCheckOutcome.Required -> {
            // Set before the dialog opens, so it always appears with deferral disallowed.
            _allowDeferDeposit.value = false
            _showCashDepositDialog.value = true
        }
    }
}

internal suspend fun InvoiceViewModel.applyCashDepositOutcome(outcome: CashDepositCheckService.RegisterOutcome) {
        // Only success closes the dialog. A failure keeps it open and shows the message.
        when (outcome) {
            is CashDepositCheckService.RegisterOutcome.Success -> {
                _showCashDepositDialog.value = false
                _uiState.value = InvoiceUiState.Success
                // If invoice creation was waiting on the deposit, resume it.
                if (pendingPaymentItems != null) {
                    // The state is already Success here. This runs only when pendingPaymentItems
                    // is non-null.
                    proceedWithInvoiceCreation()
                }
            }
            is CashDepositCheckService.RegisterOutcome.Failure -> {
                _uiState.value = InvoiceUiState.Error(outcome.message)
            }
        }
}
