/*
 * Switch callback that saves the kitchen-ready alert flag through the settings manager.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

internal class KitchenReadyAlertToggle(
    private val settingsManager: SettingsManager,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        settingsManager.setKitchenReadyAlertEnabled(enabled)
    }
}
