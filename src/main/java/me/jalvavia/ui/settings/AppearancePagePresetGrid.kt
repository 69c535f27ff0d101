package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager

/**
 * Grid of all theme presets: 8 per row on screens at least 560dp wide, otherwise 4, with
 * spacers filling an incomplete row. If custom colors are set, the chosen preset is only
 * stored in [pendingPreset] instead of being applied right away.
 */
@Composable
internal fun ColumnScope.AppearancePagePresetGrid(
    activePreset: SettingsManager.ThemePreset?,
    hasCustomColors: Boolean,
    settingsManager: SettingsManager,
    pendingPreset: MutableState<SettingsManager.ThemePreset?>,
) {
    // Read from the current configuration, so a rotation or resize recomposes with the new column
    // count.
    val columns = if (LocalConfiguration.current.screenWidthDp >= 560) 8 else 4
    // chunked leaves the last row short; with 10 presets and 4 columns the rows hold 4, 4 and 2.
    SettingsManager.ThemePreset.entries.chunked(columns).forEach { rowPresets ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With no active preset, no card is marked selected.
            rowPresets.forEach { preset ->
                ThemePresetCard(
                    preset = preset,
                    selected = preset == activePreset,
                    onSelect = {
                        if (hasCustomColors) pendingPreset.value = preset
                        else settingsManager.applyThemePreset(preset)
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            // Equal-weight spacers fill the short row, so its cards stay as wide as those in full
            // rows (2 spacers in the 10-preset example).
            repeat(columns - rowPresets.size) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
