package me.jalvavia.ui.reports

import java.time.LocalTime

/**
 * Sets only startTime, even when exact time is disabled.
 */
private class StartTimeSelection(private val time: LocalTime) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState) = state.copy(startTime = time)
}
