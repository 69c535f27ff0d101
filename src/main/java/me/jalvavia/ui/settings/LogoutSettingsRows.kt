/*
 * Draws three logout switches in a column, separated by dividers: the logout button on the home
 * screen, the logout button on the sales screen, and a confirmation before logout. Each switch
 * reads its checked value from its own State. Each change is written by a separate toggle object,
 * and all three toggles share one settings manager.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

/**
 * All three States share the type State<Boolean>, so swapping sales and confirm still compiles but
 * binds the wrong values to the wrong switches.
 */
internal class LogoutSettingsRows(
    private val logoutHome: State<Boolean>,
    private val settingsManager: SettingsManager,
    private val logoutSales: State<Boolean>,
    private val logoutConfirm: State<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        SettingsSwitchRow(
            icon = AppIcons.home,
            title = "Na početnom ekranu",
            subtitle = "Dugme „Odjavi se“ ispod pločica",
            checked = logoutHome.value,
            onCheckedChange = ShowLogoutOnHomeToggle(settingsManager),
        )
        GroupDivider()
        SettingsSwitchRow(
            icon = AppIcons.terminal,
            title = "Na ekranu za prodaju",
            subtitle = "Dugme za povratak na PIN",
            checked = logoutSales.value,
            onCheckedChange = ShowLogoutOnSalesToggle(settingsManager),
        )
        GroupDivider()
        SettingsSwitchRow(
            icon = AppIcons.success,
            title = "Potvrda odjave",
            subtitle = "Pita prije odjave",
            checked = logoutConfirm.value,
            onCheckedChange = ShowLogoutConfirmToggle(settingsManager),
        )
    }
}
