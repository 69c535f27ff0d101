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
 * Two sales switches, each read from its own state and written through settingsManager, with a
 * divider between them.
 */
private class SalesSettingsPageSwitches(
    private val addAsSeparate: State<Boolean>,
    private val settingsManager: SettingsManager,
    private val segments: State<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(settingsGroup: ColumnScope, `$composer`: Composer, changed: Int) {
        if (changed and 0x51 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1022048808,
                    changed,
                    -1,
                    "me.jalvavia.ui.settings.SalesSettingsPage.<anonymous>.<anonymous> (SettingsPages.kt:450)"
                )
            }

            // The row does not flip itself. It shows the new value only once addAsSeparate
            // reflects what the setter stored.
            SettingsSwitchRow(icon = AppIcons.layers, title = "Dodaj kao zasebne stavke", desc = "Svaki klik dodaje novu stavku", checked = salesSettingsPageAddAsSeparate(addAsSeparate), onChecked = { settingsManager.setAddAsSeparateLineItems(it) }, composer = `$composer`, changed = 432)
            // Called without a thickness, so it uses GroupDivider's default instead of the 16.dp
            // used between look lines.
            GroupDivider(composer = `$composer`, changed = 0)
            SettingsSwitchRow(icon = AppIcons.addToList, title = "Segmenti pripreme", desc = "Dugme „Novi segment“ u porudžbini za stolom", checked = salesSettingsPageSegments(segments), onChecked = { settingsManager.setSegmentsEnabled(it) }, composer = `$composer`, changed = 432)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
