/*
 * Callback object that hands every Int? it receives to setDarkModeMuted unchanged.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModeMutedSetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModeMuted(value) }
}
