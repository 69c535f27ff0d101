/*
 * Renders the switch that shows a PDF preview of reports before printing. Its checked value is
 * read from the pdfPreview state through reportLookPagePdfPreview, and each toggle passes the new
 * value to settingsManager.setReportPdfPreview.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

internal class ReportLookPageSwitch(
    private val pdfPreview: State<Boolean>,
    private val settingsManager: SettingsManager
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsSwitchRow(icon = AppIcons.document, title = "PDF pregled izvještaja", subtitle = "Prikaže PDF prije štampanja", checked = reportLookPagePdfPreview(pdfPreview), onCheckedChange = { settingsManager.setReportPdfPreview(it) })
    }
}
