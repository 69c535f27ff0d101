package me.jalvavia.ui.main.compose

import androidx.compose.ui.unit.Dp

/**
 * Spacing around and between the grid buttons.
 *
 * @property top the gap above the button area.
 * @property gap the gap between grid buttons.
 * @property bottom the gap below the button area.
 */
data class HomeSpacing(val top: Dp, val gap: Dp, val bottom: Dp)
