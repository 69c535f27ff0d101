/*
 * Renders the switch for the change (kusur) dialog, which asks for the amount received on cash
 * payments. Its checked value is read from changeModal through salesSettingsPageChangeModal, and
 * each toggle calls settingsManager.setChangeModalEnabled with the new value.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

internal class SalesSettingsPageChangeModal(
    private val changeModal: State<Boolean>,
    private val settingsManager: SettingsManager
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        SettingsSwitchRow(icon = AppIcons.cash, title = "Prikaži kusur", subtitle = "Unos primljenog iznosa pri gotovini", checked = salesSettingsPageChangeModal(changeModal), onCheckedChange = { settingsManager.setChangeModalEnabled(it) })
    }
}
