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
 * Single switch for the cash change (kusur) step. It reads changeModal and saves through
 * settingsManager.
 */
private class SalesSettingsPageChangeModal(
    private val changeModal: State<Boolean>,
    private val settingsManager: SettingsManager
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(settingsGroup: ColumnScope, `$composer`: Composer, changed: Int) {
        if (changed and 0x51 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1079461823,
                    changed,
                    -1,
                    "me.jalvavia.ui.settings.SalesSettingsPage.<anonymous>.<anonymous> (SettingsPages.kt:460)"
                )
            }

            // checked follows changeModal, and the toggle only calls setChangeModalEnabled, so the
            // row updates once that state changes.
            SettingsSwitchRow(icon = AppIcons.cash, title = "Prikaži kusur", desc = "Unos primljenog iznosa pri gotovini", checked = salesSettingsPageChangeModal(changeModal), onChecked = { settingsManager.setChangeModalEnabled(it) }, composer = `$composer`, changed = 432)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
