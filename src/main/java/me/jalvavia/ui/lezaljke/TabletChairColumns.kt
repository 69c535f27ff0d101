package me.jalvavia.ui.lezaljke

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Chair-row columns for tablets: cell sizes come from [tabletChairCells], given the [min] and
 * [max] column widths in pixels and the chair count of the widest row.
 */
internal data class TabletChairColumns(
    val min: Dp,
    val max: Dp,
    val widestRow: Int,
) : GridCells {
    /**
     * The Density receiver converts min and max from dp to pixels for the current screen before
     * the cell sizes are computed.
     */
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> =
        tabletChairCells(availableSize, spacing, min.toPx(), max.toPx(), widestRow)
}
