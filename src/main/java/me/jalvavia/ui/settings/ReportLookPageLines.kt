package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager

/**
 * Report look lines as rows. Unlike the receipt page, the lines' handlers are used as given, so no
 * change is recorded or highlighted.
 */
private class ReportLookPageLines(
    private val lines: List<LookLine>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(settingsGroup: ColumnScope, `$composer`: Composer, changed: Int) {
        if (changed and 0x51 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -823736110,
                    changed,
                    -1,
                    "me.jalvavia.ui.settings.ReportLookPage.<anonymous>.<anonymous> (SettingsPages.kt:1482)"
                )
            }

            val lines = lines
            var li = 0
            for (line in lines) {
                // The divider has its own replaceable group, so including or omitting it keeps the
                // following row's slots in place.
                `$composer`.startReplaceableGroup(-365849031)
                // Only between rows, so one line gets no divider and an empty list draws nothing.
                if (li > 0) GroupDivider(16.dp, composer = `$composer`, changed = 6)
                `$composer`.endReplaceableGroup()
                // No sizeChanged or weightChanged flags are passed, so no row here is marked as
                // changed.
                LookLineRow(line = line, sizes = LOOK_SIZES, weights = LOOK_WEIGHTS, weightLabel = { SettingsManager.getFontWeightLabel(it) }, composer = `$composer`, changed = 197192)
                li++
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
