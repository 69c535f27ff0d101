package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sync.CashDepositCheckService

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
