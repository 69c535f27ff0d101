package me.jalvavia.ui.settings.salesscreen

/**
 * How a swatch grid fills its rows.
 * @property perRow swatches per row.
 * @property size swatch size.
 */
data class SwatchFill(val perRow: Int, val size: Int)
