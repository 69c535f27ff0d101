package me.jalvavia.ui.main.compose

/** Label size of a tile. */
enum class HomeTileLabel { SMALL, MEDIUM, LARGE }
