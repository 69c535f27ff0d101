package me.jalvavia.ui.lezaljke

/**
 * Column count and chair size for the chair grid.
 */
internal data class ChairLine(val columns: Int, val chair: Float)
