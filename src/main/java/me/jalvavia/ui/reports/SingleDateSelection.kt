/*
 * Reducer that copies the report state, replacing only the single date; null is accepted.
 */
package me.jalvavia.ui.reports

import java.time.LocalDate

private class SingleDateSelection(
    private val date: LocalDate?,
) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState) = state.copy(singleDate = date)
}
