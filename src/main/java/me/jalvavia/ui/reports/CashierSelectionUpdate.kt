package me.jalvavia.ui.reports

/** @param userId null clears the cashier selection. */
private class CashierSelectionUpdate(private val userId: Int?) : (ReportsUiState) -> ReportsUiState {
    /**
     * Only the cashier selection changes; the copy leaves every other field untouched.
     */
    override fun invoke(it: ReportsUiState) = it.copy(selectedUserId = userId)
}
