/*
 * Switch callback that saves whether logout appears on the home screen.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

internal class ShowLogoutOnHomeToggle(
    private val settingsManager: SettingsManager,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settingsManager.setShowLogoutOnHomeScreen(enabled)
    }
}
