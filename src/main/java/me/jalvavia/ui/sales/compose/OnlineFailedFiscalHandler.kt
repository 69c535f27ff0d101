/*
 * Maps a parsed fiscal error onto invoice view-model state, checking the deposit requirement
 * before reauthentication, so an error that sets both flags opens the deposit dialog.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.util.FiscalErrorParser
import me.jalvavia.util.log.FileLogger

// Fiscal failure: either force the cash deposit dialog or show the error message
internal class OnlineFailedFiscalHandler(
    private val fiscalError: FiscalErrorParser.FiscalError,
    private val model: InvoiceViewModel,
) {

    operator fun invoke() {
        if (fiscalError.requiresDeposit) {
            FileLogger.w("InvoiceViewModel",
                "Invoice gated for missing INITIAL deposit (code=${fiscalError.code}) — " +
                "clearing stale cashDepositDate and forcing deposit dialog (terminalId=${model.sessionManager.getTerminalId()})")
            // The stored deposit date for this terminal is cleared before the dialog opens, so the
            // deposit counts as not yet made.
            model.settingsManager.clearCashDepositDate(model.sessionManager.getTerminalId())
            model._showCashDepositDialog.value = true
            // Deferral is switched off, so the deposit cannot be postponed.
            model._allowDeferDeposit.value = false
        } else if (fiscalError.requiresReauth) {
            model._uiState.value = InvoiceUiState.Error(fiscalError.displayMessage)
        } else {
            model._uiState.value = InvoiceUiState.Error(fiscalError.displayMessage)
        }
    }

}
