package me.jalvavia.ui.lezaljke

/**
 * One key of the canopy legend: a filled or an unfilled mark next to a word.
 */
internal data class CanopyLegendKey(
    val filled: Boolean,
    val word: String,
)
