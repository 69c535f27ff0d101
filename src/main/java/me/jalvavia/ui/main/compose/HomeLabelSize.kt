package me.jalvavia.ui.main.compose

import androidx.compose.ui.unit.Dp

/**
 * Width of the widest label at one size, plus one line's height.
 */
data class HomeLabelSize(val widest: Dp, val line: Dp)
