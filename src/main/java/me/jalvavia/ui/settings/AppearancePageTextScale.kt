package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

/** Stores the app text scale picked on the appearance page. */
internal class AppearancePageTextScale(private val settingsManager: SettingsManager) : (Float) -> Unit {
    /**
     * The value is passed on unchanged; no range check happens here.
     */
    override fun invoke(value: Float) =
        settingsManager.setAppTextScale(value)
}
