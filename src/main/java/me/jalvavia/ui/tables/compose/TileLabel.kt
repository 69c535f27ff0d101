package me.jalvavia.ui.tables.compose

/**
 * What a tile's centre shows: [NUMBER_AND_SUB] the number with its subtitle, [NUMBER] the number
 * only, [NONE] nothing.
 */
enum class TileLabel { NUMBER_AND_SUB, NUMBER, NONE }
