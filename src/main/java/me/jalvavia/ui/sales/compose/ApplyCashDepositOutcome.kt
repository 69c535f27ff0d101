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
