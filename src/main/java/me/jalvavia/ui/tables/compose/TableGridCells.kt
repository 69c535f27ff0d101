package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Equal-width columns driven by [tableGridColumns]; the width left over after spacing is split
 * evenly, with the remainder pixels going to the first columns.
 */
internal data class TableGridCells(val minWidth: Dp) : GridCells {
    override fun Density.calculateCrossAxisCellSizes(
        availableSize: Int,
        spacing: Int,
    ): List<Int> {
        val max = tableGridColumns(availableSize.toFloat(), spacing.toFloat(), minWidth.toPx())
        // max columns leave max - 1 gaps; an overly narrow width is clamped to zero.
        val usable = (availableSize - spacing * (max - 1)).coerceAtLeast(0)
        val base = usable / max
        val remainder = usable % max
        // E.g. usable 103 over 4 columns: base 25, remainder 3, giving 26, 26, 26, 25.
        return List(max) { base + if (it < remainder) 1 else 0 }
    }
}
