package me.jalvavia.ui.tables.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * How a table tile is painted: fill, rim with its width, and text colour.
 */
data class TableTileColors(
    val fill: Color,
    val rim: Color,
    val rimWidth: Dp = NORMAL_RIM,
    val text: Color = Color.White,
)
