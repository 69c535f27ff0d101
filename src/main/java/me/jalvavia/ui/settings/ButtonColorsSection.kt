/*
 * Connects ButtonColorsSetting to SettingsManager. The current ButtonColors snapshot goes in, and
 * each of the eight color callbacks forwards its value to the matching setter.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager

@Composable
private fun ColumnScope.ButtonColorsSection(
    buttonColors: State<SettingsManager.ButtonColors>,
    settingsManager: SettingsManager,
) {
    // Reading buttonColors.value here subscribes this composable to that State, so it recomposes
    // when the State changes. The callbacks write only through settingsManager.
    ButtonColorsSetting(
        currentColors = buttonColors.value,
        onUpdateShadow = { settingsManager.setButtonShadowColor(it) },
        onUpdateUnpressed = { settingsManager.setButtonUnpressedColor(it) },
        onUpdatePressed = { settingsManager.setButtonPressedColor(it) },
        onUpdateTextNormal = { settingsManager.setButtonTextNormalColor(it) },
        onUpdateTextWhenPressed = { settingsManager.setButtonTextWhenPressedColor(it) },
        onUpdateDisplayNormal = { settingsManager.setDisplayButtonNormalColor(it) },
        onUpdateDisplayPressed = { settingsManager.setDisplayButtonPressedColor(it) },
        onUpdateDisplayText = { settingsManager.setDisplayButtonTextColor(it) },
    )
}
