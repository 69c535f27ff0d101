/*
 * Draws the report look settings as one LookLineRow per line, in list order, with the shared size
 * and weight options and weight labels from SettingsManager.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager

internal class ReportLookPageLines(
    private val lines: List<LookLine>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        val lines = lines
        var li = 0
        for (line in lines) {
            // A divider goes only between rows, never above the first one.
            if (li > 0) GroupDivider(16.dp)
            LookLineRow(line = line, sizes = LOOK_SIZES, weights = LOOK_WEIGHTS, weightLabel = { SettingsManager.getFontWeightLabel(it) })
            li++
        }
    }
}
