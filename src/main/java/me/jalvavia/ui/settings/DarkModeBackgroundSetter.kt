/*
 * Wraps setDarkModeBackground as an (Int?) -> Unit callback, and null is forwarded unchanged.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModeBackgroundSetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModeBackground(value) }
}
