/*
 * Passes a picked start time on to the view model's selectStartTime.
 */
package me.jalvavia.ui.reports

import java.time.LocalTime

class StartTimeHandler(private val viewModel: ReportsViewModel) {
    operator fun invoke(time: LocalTime) { viewModel.selectStartTime(time) }
}
