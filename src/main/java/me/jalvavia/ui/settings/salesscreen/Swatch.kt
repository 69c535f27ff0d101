package me.jalvavia.ui.settings.salesscreen

import androidx.compose.ui.graphics.Color

/** One selectable chip in a color picker. */
data class Swatch(val name: String, val color: Color, val selected: Boolean, val none: Boolean = false)
