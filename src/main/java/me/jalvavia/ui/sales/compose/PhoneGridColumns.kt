package me.jalvavia.ui.sales.compose

import kotlin.math.floor

internal const val PHONE_GRID_SIDE_DP = 12f

internal const val PHONE_GRID_GAP_DP = 8f

/** Reference width of one tile. */
internal const val PHONE_TILE_REFERENCE_DP = 480f

/** On tablets, scales the column count with the grid width; never fewer than the setting. */
internal fun phoneGridColumns(setting: Int, gridWidthDp: Float, tablet: Boolean): Int {
    val s = setting.coerceAtLeast(1)
    // Phones and infinite or NaN widths keep the setting unchanged.
    if (!tablet || gridWidthDp.isInfinite() || gridWidthDp.isNaN()) return s
    // For example, setting 2 and width 1000 gives 2*984/464 = 4.24, which floors to 4 columns.
    val byFill = floor(s * (gridWidthDp - (2 * PHONE_GRID_SIDE_DP - PHONE_GRID_GAP_DP)) / (PHONE_TILE_REFERENCE_DP - 2 * PHONE_GRID_GAP_DP)).toInt()
    return maxOf(s, byFill)
}

internal fun phoneTileWidthDp(columns: Int, gridWidthDp: Float): Float {
    val c = columns.coerceAtLeast(1)
    return (gridWidthDp - 2 * PHONE_GRID_SIDE_DP - (c - 1) * PHONE_GRID_GAP_DP) / c
}
