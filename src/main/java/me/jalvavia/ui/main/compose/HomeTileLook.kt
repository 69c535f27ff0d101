package me.jalvavia.ui.main.compose

import androidx.compose.ui.unit.Dp

/** How one tile is drawn for a given size: icon size, label size and the gap between them. */
data class HomeTileLook(val icon: Dp, val label: HomeTileLabel, val gap: Dp)
