/*
 * Adapter for color callbacks: each invocation forwards its Int?, even null, to
 * setDarkModeMutedForeground.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModeMutedForegroundSetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModeMutedForeground(value) }
}
