/*
 * Forwards every Int? passed to invoke, null included, to settingsManager.setDarkModeBorder.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModeBorderSetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModeBorder(value) }
}
