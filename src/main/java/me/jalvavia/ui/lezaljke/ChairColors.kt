/*
 * Holds a chair's fill and rim colours, as picked per state and theme by chairColors.
 */
package me.jalvavia.ui.lezaljke

import androidx.compose.ui.graphics.Color

internal data class ChairColors(val fill: Color, val rim: Color)
