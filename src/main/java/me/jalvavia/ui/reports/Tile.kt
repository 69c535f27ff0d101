package me.jalvavia.ui.reports

/**
 * One KPI tile.
 *
 * @param note optional extra text shown with the tile.
 */
data class Tile(val label: String, val value: String, val accent: Boolean = false,
                val note: String? = null)
