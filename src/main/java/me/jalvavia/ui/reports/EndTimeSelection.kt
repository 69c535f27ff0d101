/*
 * Reducer that copies the report state, replacing only the end time.
 */
package me.jalvavia.ui.reports

import java.time.LocalTime

private class EndTimeSelection(private val time: LocalTime) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState) = state.copy(endTime = time)
}
