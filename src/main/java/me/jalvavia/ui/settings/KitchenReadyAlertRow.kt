/*
 * Draws the switch row for the kitchen-ready alert. The checked value is read from the given
 * State, and each flip is saved through the settings manager by a toggle object.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

internal class KitchenReadyAlertRow(
    private val kitchenAlert: State<Boolean>,
    private val settingsManager: SettingsManager,
) {
    @Composable
    fun ColumnScope.Content() {
        // The toggle does not change kitchenAlert itself, so the switch moves only when that State
        // changes.
        SettingsSwitchRow(
            icon = AppIcons.notification,
            title = "Zvuk kad je hrana spremna",
            subtitle = "Zvuk i vibracija, i kad je telefon nečujan",
            checked = kitchenAlert.value,
            onCheckedChange = KitchenReadyAlertToggle(settingsManager),
        )
    }
}
