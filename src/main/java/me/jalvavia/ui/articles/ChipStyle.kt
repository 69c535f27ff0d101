package me.jalvavia.ui.articles

/**
 * Chip look depending on whether the chip is currently selected.
 */
internal enum class ChipStyle { ON, OFF }
