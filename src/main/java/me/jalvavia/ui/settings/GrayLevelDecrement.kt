/*
 * Reads grayLevel when invoked and saves one less, so 4 becomes 3. No lower bound is checked here.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager

internal class GrayLevelDecrement(
    private val settingsManager: SettingsManager,
    private val grayLevel: State<Int>,
) : () -> Unit {
    override fun invoke() { settingsManager.setPrintGrayLevel(grayLevel.value - 1) }
}
