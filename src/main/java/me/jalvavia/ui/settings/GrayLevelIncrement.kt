/*
 * Reads grayLevel when invoked and saves one more, so 4 becomes 5. No upper bound is checked here.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager

internal class GrayLevelIncrement(
    private val settingsManager: SettingsManager,
    private val grayLevel: State<Int>,
) : () -> Unit {
    override fun invoke() { settingsManager.setPrintGrayLevel(grayLevel.value + 1) }
}
