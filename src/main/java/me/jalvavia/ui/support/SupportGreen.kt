package me.jalvavia.ui.support

import androidx.compose.ui.graphics.Color

/**
 * A green palette: `fill` is the surface color and `ink` the foreground color drawn on it.
 */
data class SupportGreen(val fill: Color, val ink: Color)
