package me.jalvavia.ui.reports

private class TerminalSelection(
    private val terminalId: Int?,
    private val device: Int,
) : (ReportsUiState) -> ReportsUiState {
    /**
     * The copy runs last, so terminalChosen is always true afterwards.
     */
    override fun invoke(state: ReportsUiState) =
        state.withSelectedTerminal(terminalId, device).copy(terminalChosen = true)
}
