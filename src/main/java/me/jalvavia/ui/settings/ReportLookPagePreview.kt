package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import me.jalvavia.data.local.SettingsManager

/**
 * Pinned preview of the report look page, drawn by ReportLookPreview from the given settings
 * manager.
 */
private class ReportLookPagePreview(
    private val settingsManager: SettingsManager
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(pinnedPreview: ColumnScope, `$composer`: Composer, changed: Int) {
        // Skips the whole preview when the flags show no new input and the composer allows
        // skipping.
        if (changed and 0x51 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -737790225,
                    changed,
                    -1,
                    "me.jalvavia.ui.settings.ReportLookPage.<anonymous>.<anonymous> (SettingsPages.kt:1478)"
                )
            }

            // The changed flags come from SettingsManager's stability value rather than from this
            // lambda's own flags.
            ReportLookPreview(
                settingsManager = settingsManager,
                composer = `$composer`,
                changed = SettingsManager.`$stable`
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
