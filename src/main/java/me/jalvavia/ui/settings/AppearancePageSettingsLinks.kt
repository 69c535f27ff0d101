package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons

/** Links to the dedicated dark-theme and button-color sub-screens. */
@Composable
internal fun ColumnScope.AppearancePageSettingsLinks(
    onNavigateTo: (SettingsDestination) -> Unit,
    themeState: State<SettingsManager.Theme>,
) {
    // "Boje tamne teme" only applies once the app can ever be dark, not in pure-light mode.
    if (themeState.value != SettingsManager.Theme.LIGHT) {
        SettingsNavRow(
            icon = AppIcons.dark,
            title = "Boje tamne teme",
            subtitle = "Pozadina, kartice, tekst, granice",
            onClick = { onNavigateTo(SettingsDestination.DARK_COLORS) },
        )
        // The divider sits inside the condition, so no stray line sits above the button-colors row
        // in light mode.
        GroupDivider()
    }
    // Button colors apply in every theme, so this row is always shown.
    SettingsNavRow(
        icon = AppIcons.palette,
        title = "Boje dugmadi",
        subtitle = "Primarna, sekundarna, opasnost, uspjeh",
        onClick = { onNavigateTo(SettingsDestination.BUTTON_COLORS) },
    )
}
