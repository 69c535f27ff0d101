package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager

/** Trailing part of the preset section label: the active preset's name, or "Prilagođeno" when there is none. */
@Composable
internal fun RowScope.AppearancePageSectionLabel(
    activePreset: SettingsManager.ThemePreset?,
) {
    // The weighted spacer takes all leftover row width, pushing the label to the trailing edge.
    Spacer(Modifier.weight(1f))
    // A null preset shows as "Prilagođeno".
    val label = activePreset?.label ?: "Prilagođeno"
    Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}
