/*
 * Reducer that applies a date preset: it stores the given start and end as the range, and for day
 * presets it also sets the single date.
 */
package me.jalvavia.ui.reports

import java.time.LocalDate

private class DatePresetSelection(
    private val preset: DatePreset,
    private val start: LocalDate?,
    private val end: LocalDate?,
) : (ReportsUiState) -> ReportsUiState {
    override fun invoke(state: ReportsUiState): ReportsUiState {
        // Single-day presets also move the single date; others keep it
        val singleDate = when (preset) {
            // For TODAY or YESTERDAY, the start date also becomes the single date.
            DatePreset.TODAY, DatePreset.YESTERDAY -> start
            else -> state.singleDate
        }
        return state.copy(singleDate = singleDate, startDate = start, endDate = end)
    }
}
