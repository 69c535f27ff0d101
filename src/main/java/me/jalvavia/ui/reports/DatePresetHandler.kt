/*
 * Forwards each chosen date preset straight to the reports view model.
 */
package me.jalvavia.ui.reports

class DatePresetHandler(private val viewModel: ReportsViewModel) {
    operator fun invoke(preset: DatePreset) { viewModel.setDatePreset(preset) }
}
