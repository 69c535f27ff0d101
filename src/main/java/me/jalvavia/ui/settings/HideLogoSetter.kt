/*
 * Boolean callback that forwards each checked value directly to setHideLogoOnCompact.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

internal class HideLogoSetter(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { settingsManager.setHideLogoOnCompact(checked) }
}
