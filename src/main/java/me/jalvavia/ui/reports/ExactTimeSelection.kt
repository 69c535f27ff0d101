/*
 * Reducer that toggles exact-time filtering; disabling resets the window to the full day, while
 * enabling keeps the stored times.
 */
package me.jalvavia.ui.reports

import java.time.LocalTime

private class ExactTimeSelection(private val enabled: Boolean) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState): ReportsUiState {
        // When disabled, the time window covers the whole day
        val start = (if (enabled) state.startTime else LocalTime.MIN)!!
        // The whole-day window ends at 23:59, not at LocalTime.MAX.
        val end = (if (enabled) state.endTime else LocalTime.of(23, 59))!!
        return state.copy(exactTimeEnabled = enabled, startTime = start, endTime = end)
    }
}
