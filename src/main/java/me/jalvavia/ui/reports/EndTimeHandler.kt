/*
 * Passes a picked end time on to the view model's selectEndTime.
 */
package me.jalvavia.ui.reports

import java.time.LocalTime

class EndTimeHandler(private val viewModel: ReportsViewModel) {
    operator fun invoke(time: LocalTime) { viewModel.selectEndTime(time) }
}
