/*
 * Boolean callback that passes each toggle value to setUseEscPosPrinting unchanged.
 */
package me.jalvavia.ui.settings

import me.jalvavia.data.local.SettingsManager

internal class EscPosSetter(private val settingsManager: SettingsManager) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { settingsManager.setUseEscPosPrinting(checked) }
}
