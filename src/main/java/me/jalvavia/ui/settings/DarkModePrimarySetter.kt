/*
 * Callable adapter: invoking it passes the Int? value straight to setDarkModePrimary.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModePrimarySetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModePrimary(value) }
}
