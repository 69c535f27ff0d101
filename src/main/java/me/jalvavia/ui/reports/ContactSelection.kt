/*
 * Reducer that copies the report state, replacing only the selected contact id.
 */
package me.jalvavia.ui.reports

private class ContactSelection(
    private val contactId: Int?,
) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState) =
        state.copy(selectedContactId = contactId)
}
