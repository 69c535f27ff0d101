/*
 * Switch callback that saves whether a confirmation is asked before logout.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

internal class ShowLogoutConfirmToggle(
    private val settingsManager: SettingsManager,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settingsManager.setShowLogoutConfirmDialog(enabled)
    }
}
