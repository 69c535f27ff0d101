/*
 * Forwards the exact-time toggle's on or off state to the view model.
 */
package me.jalvavia.ui.reports

class ExactTimeHandler(private val viewModel: ReportsViewModel) {
    operator fun invoke(enabled: Boolean) { viewModel.setExactTimeEnabled(enabled) }
}
