/*
 * Implements (Int?) -> Unit by forwarding the value, null included, to
 * setDarkModePrimaryForeground.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModePrimaryForegroundSetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModePrimaryForeground(value) }
}
