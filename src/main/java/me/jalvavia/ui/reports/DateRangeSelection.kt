/*
 * Reducer that copies the report state with both range bounds replaced together; null bounds are
 * stored as given.
 */
package me.jalvavia.ui.reports

import java.time.LocalDate

private class DateRangeSelection(
    private val startDate: LocalDate?,
    private val endDate: LocalDate?,
) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState) =
        state.copy(startDate = startDate, endDate = endDate)
}
