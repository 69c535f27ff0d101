/*
 * Connects DarkModeColorsSetting to SettingsManager. It passes in the current dark-mode and button
 * color snapshots and routes each of the seven edit callbacks to its matching dark-mode setter.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager

@Composable
internal fun ColumnScope.DarkColorsSection(
    darkColors: State<SettingsManager.DarkModeColors>,
    buttonColors: State<SettingsManager.ButtonColors>,
    settingsManager: SettingsManager,
) {
    // Button colors are passed in read-only, with no update callback here. Reading both .value
    // properties means a change in either State triggers recomposition.
    DarkModeColorsSetting(
        darkColors = darkColors.value,
        buttonColors = buttonColors.value,
        onUpdateBackground = { settingsManager.setDarkModeBackground(it) },
        onUpdateCard = { settingsManager.setDarkModeCard(it) },
        onUpdatePrimary = { settingsManager.setDarkModePrimary(it) },
        onUpdatePrimaryForeground = { settingsManager.setDarkModePrimaryForeground(it) },
        onUpdateMuted = { settingsManager.setDarkModeMuted(it) },
        onUpdateMutedForeground = { settingsManager.setDarkModeMutedForeground(it) },
        onUpdateBorder = { settingsManager.setDarkModeBorder(it) },
    )
}
