package me.jalvavia.ui.tables.compose

import androidx.compose.ui.graphics.Color

/**
 * One entry in the tile legend: a colour, the word naming it and how many tables it covers.
 *
 * [alsoColors] lists further colours shown for the same entry.
 */
data class LegendEntry(
    val color: Color,
    val word: String,
    val count: Int,
    val alsoColors: List<Color> = emptyList(),
)
