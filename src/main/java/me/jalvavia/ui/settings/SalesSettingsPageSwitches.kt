/*
 * Renders two sales switches: one adds every tap as a separate line item, and one offers a
 * new-segment button for table orders. Each reads its checked value from its own state through a
 * salesSettingsPage helper and sends toggles to the matching SettingsManager setter.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

internal class SalesSettingsPageSwitches(
    private val addAsSeparate: State<Boolean>,
    private val settingsManager: SettingsManager,
    private val segments: State<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsSwitchRow(icon = AppIcons.layers, title = "Dodaj kao zasebne stavke", subtitle = "Svaki klik dodaje novu stavku", checked = salesSettingsPageAddAsSeparate(addAsSeparate), onCheckedChange = { settingsManager.setAddAsSeparateLineItems(it) })
        // The divider separates the two switches and is the only divider in the group.
        GroupDivider()
        // This switch calls only setSegmentsEnabled, so toggling it leaves the add-as-separate
        // setting untouched.
        SettingsSwitchRow(icon = AppIcons.addToList, title = "Segmenti pripreme", subtitle = "Dugme „Novi segment“ u porudžbini za stolom", checked = salesSettingsPageSegments(segments), onCheckedChange = { settingsManager.setSegmentsEnabled(it) })
    }
}
