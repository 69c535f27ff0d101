package me.jalvavia.ui.lezaljke

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * A column count for a chair-sized tile grid, computed from the container width by
 * [chairColumnCount], with the usable width split evenly over the columns.
 */
internal data class ChairColumns(
    /** Smallest chair width. */
    val min: Dp,
    /** Largest chair width. */
    val max: Dp,
    /** How many chairs the widest row holds. */
    val widestRow: Int,
) : GridCells {

    override fun Density.calculateCrossAxisCellSizes(
        availableSize: Int,
        spacing: Int,
    ): List<Int> {
        val columns = chairColumnCount(
            availableSize,
            spacing,
            min.toPx(),
            max.toPx(),
            widestRow,
        )
        // Spacing sits only between columns, so n columns leave n - 1 gaps; clamped so a narrow
        // container never gives negative width.
        val usable = (availableSize - spacing * (columns - 1)).coerceAtLeast(0)
        val base = usable / columns
        // Spread the remainder instead of leaving it all on the right edge.
        return List(columns) { base + if (it < usable % columns) 1 else 0 }
    }
}
