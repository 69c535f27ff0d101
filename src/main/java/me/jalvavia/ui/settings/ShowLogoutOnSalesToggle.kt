/*
 * Switch callback that saves whether logout appears on the sales screen.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

internal class ShowLogoutOnSalesToggle(
    private val settingsManager: SettingsManager,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settingsManager.setShowLogoutOnSalesScreen(enabled)
    }
}
