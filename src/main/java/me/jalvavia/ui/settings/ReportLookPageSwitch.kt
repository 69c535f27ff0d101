package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

/**
 * Switch row for showing the report PDF before printing. It reads pdfPreview and writes through
 * settingsManager.
 */
private class ReportLookPageSwitch(
    private val pdfPreview: State<Boolean>,
    private val settingsManager: SettingsManager
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(settingsGroup: ColumnScope, `$composer`: Composer, changed: Int) {
        if (changed and 0x51 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    60888841,
                    changed,
                    -1,
                    "me.jalvavia.ui.settings.ReportLookPage.<anonymous>.<anonymous> (SettingsPages.kt:1488)"
                )
            }

            // checked follows pdfPreview, and the toggle only calls the setter. The switch shows
            // the new value only once pdfPreview reflects it.
            SettingsSwitchRow(icon = AppIcons.document, title = "PDF pregled izvještaja", desc = "Prikaže PDF prije štampanja", checked = reportLookPagePdfPreview(pdfPreview), onChecked = { settingsManager.setReportPdfPreview(it) }, composer = `$composer`, changed = 432)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
