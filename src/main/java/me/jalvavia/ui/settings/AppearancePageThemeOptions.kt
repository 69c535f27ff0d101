/*
 * Renders the light/dark mode choice on the appearance page. An OptionSelector built from three
 * SettingsManager.Theme values passes each pick to settingsManager.setTheme, and a caption below
 * explains the mode held in themeState. Both read themeState.value, so the highlighted option and
 * the caption follow the stored theme whenever that state changes.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector

/** Three-way light-mode selector (System / Light / Dark) plus its helper text. */
@Composable
internal fun ColumnScope.AppearancePageThemeOptions(
    themeState: State<SettingsManager.Theme>,
    settingsManager: SettingsManager,
) {
    OptionSelector(
        options = listOf(
            OptionItem(SettingsManager.Theme.SYSTEM, "Sistemska", AppIcons.smartphone),
            OptionItem(SettingsManager.Theme.LIGHT, "Svijetla", AppIcons.light),
            OptionItem(SettingsManager.Theme.DARK, "Tamna", AppIcons.dark),
        ),
        selected = themeState.value,
        onSelect = { settingsManager.setTheme(it) },
        fillMaxWidth = false,
        itemHeight = 42.dp,
    )
    // This when is used as a value and has no else branch, so it compiles only while it covers
    // every Theme case. Adding a Theme value means adding a caption here.
    val description = when (themeState.value) {
        SettingsManager.Theme.SYSTEM ->
            "Prati postavku ovog uređaja — svijetla danju, tamna noću, ako je uređaj tako podešen."
        SettingsManager.Theme.LIGHT -> "Uvijek svijetla. Gotove teme i boje tamne teme važe samo za tamnu."
        SettingsManager.Theme.DARK -> "Uvijek tamna, u boji gotove teme izabrane ispod."
    }
    Text(
        text = description,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
