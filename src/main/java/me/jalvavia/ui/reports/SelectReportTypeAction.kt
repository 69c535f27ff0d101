/*
 * Adapts viewModel.selectReportType into a plain function value to pass as a selection callback.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.ReportType

internal class SelectReportTypeAction(private val viewModel: ReportsViewModel) : (ReportType) -> Unit {
    override fun invoke(type: ReportType) = viewModel.selectReportType(type)
}
