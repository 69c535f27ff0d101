package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sync.CashDepositCheckService

/**
 * Apply the outcome of the page-load deposit check. A missing deposit opens the
 * deposit-entry dialog. Either way the page-load check flag is cleared.
 */
internal fun InvoiceViewModel.applyPageLoadDepositOutcome(outcome: CashDepositCheckService.PageLoadOutcome) {
    // Any other outcome leaves the dialog as it was.
    if (outcome is CashDepositCheckService.PageLoadOutcome.NotRegistered) {
        _showCashDepositDialog.value = true
    }
    // Reached on every outcome, including when the dialog opens.
    _isCheckingDepositOnLoad.value = false
}
