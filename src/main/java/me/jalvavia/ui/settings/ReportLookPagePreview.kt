/*
 * Renders the report look preview in a pinned column slot by passing the held SettingsManager
 * straight to ReportLookPreview.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.local.SettingsManager

internal class ReportLookPagePreview(
    private val settingsManager: SettingsManager
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(pinnedPreview: ColumnScope) {
        ReportLookPreview(
            settingsManager = settingsManager,
        )
    }
}
