package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager

/**
 * Renders receipt look lines as rows. Each line's handlers are wrapped so edits are also recorded
 * in lastChange, and the control held in marked is highlighted.
 */
private class ReceiptLookPageLines(
    private val lines: List<Pair<ReceiptControl, LookLine>>,
    private val tablet: Boolean,
    private val lastChange: MutableState<ReceiptChange?>,
    private val marked: MutableState<ReceiptChange?>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(settingsGroup: ColumnScope, `$composer`: Composer, changed: Int) {
        // When the change flags report no new input and the composer may skip, the whole body is
        // skipped and nothing below runs.
        if (changed and 0x51 == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1713635353,
                    changed,
                    -1,
                    "me.jalvavia.ui.settings.ReceiptLookPage.<anonymous>.<anonymous> (SettingsPages.kt:1185)"
                )
            }

            val lines = lines
            val tablet = tablet
            val lc = lastChange
            val marked = marked
            var li = 0
            for (item in lines) {
                // Clearing a value flags both fields. For example, onSize(null) records size=true,
                // weight=true. The line's own handler runs before the change is recorded. If
                // marked holds null, no row is highlighted.
                val ctrl = item.first
                val line = item.second
                // The divider has its own replaceable group, so including or omitting it does not
                // shift the slots of the row drawn after it.
                `$composer`.startReplaceableGroup(-371413893)
                // Dividers go only between rows. There is none before the first row, and an empty
                // list draws nothing.
                if (li > 0) GroupDivider(16.dp, composer = `$composer`, changed = 6)
                `$composer`.endReplaceableGroup()
                // Each size/weight change is forwarded to the line and recorded as the last change.
                val ll = line.copy(onSize = { v -> line.onSize(v); receiptLookPageChanged(tablet, lc, ReceiptChange(ctrl, size = true, weight = v == null)) }, onWeight = { v -> line.onWeight(v); receiptLookPageChanged(tablet, lc, ReceiptChange(ctrl, size = v == null, weight = true)) })
                // Only the line whose control is marked gets highlighted.
                LookLineRow(line = ll, sizes = LOOK_SIZES, weights = LOOK_WEIGHTS, sizeChanged = receiptLookPageChange(marked)?.let { it.control == ctrl && it.size } ?: false, weightChanged = receiptLookPageChange(marked)?.let { it.control == ctrl && it.weight } ?: false, weightLabel = { SettingsManager.getFontWeightLabel(it) }, composer = `$composer`, changed = 197192)
                li++
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
