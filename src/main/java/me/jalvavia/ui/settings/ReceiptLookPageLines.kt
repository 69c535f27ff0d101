/*
 * Draws the receipt look settings as one row per control and line pair, with a divider between
 * rows. Each row's callbacks are wrapped so an edit also goes to receiptLookChanged with the
 * tablet flag and lastChange state, while the marked state picks which row highlights its size or
 * weight.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager

internal class ReceiptLookPageLines(
    private val lines: List<Pair<ReceiptControl, LookLine>>,
    private val tablet: Boolean,
    private val lastChange: MutableState<ReceiptChange?>,
    private val marked: MutableState<ReceiptChange?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * A null value also flags the other property: onSize(null) records ReceiptChange(ctrl, size =
     * true, weight = true), while a non-null size records size only. A null result from
     * receiptLookPageChange turns both highlights off.
     */
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        val lines = lines
        val tablet = tablet
        val lc = lastChange
        val marked = marked
        var li = 0
        for (item in lines) {
            val ctrl = item.first
            val line = item.second
            // li is zero only for the first pair, so no divider sits above it; an empty list draws
            // nothing.
            if (li > 0) GroupDivider(16.dp)
            // Each size/weight change is forwarded to the line and recorded as the last change.
            val ll = line.copy(onSize = { v -> line.onSize(v); receiptLookChanged(tablet, lc, ReceiptChange(ctrl, size = true, weight = v == null)) }, onWeight = { v -> line.onWeight(v); receiptLookChanged(tablet, lc, ReceiptChange(ctrl, size = v == null, weight = true)) })
            // Only the line whose control is marked gets highlighted.
            LookLineRow(line = ll, sizes = LOOK_SIZES, weights = LOOK_WEIGHTS, sizeChanged = receiptLookPageChange(marked)?.let { it.control == ctrl && it.size } ?: false, weightChanged = receiptLookPageChange(marked)?.let { it.control == ctrl && it.weight } ?: false, weightLabel = { SettingsManager.getFontWeightLabel(it) })
            li++
        }
    }
}
