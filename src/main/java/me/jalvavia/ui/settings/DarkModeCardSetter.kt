/*
 * Function object that forwards each nullable Int, null included, to
 * settingsManager.setDarkModeCard.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

private class DarkModeCardSetter(
    private val settingsManager: SettingsManager,
) : (Int?) -> Unit {
    override fun invoke(value: Int?) { settingsManager.setDarkModeCard(value) }
}
