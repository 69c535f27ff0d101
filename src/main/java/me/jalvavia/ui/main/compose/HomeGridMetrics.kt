package me.jalvavia.ui.main.compose

import androidx.compose.ui.unit.Dp

/**
 * One measured grid layout: how tall each row is, the gap between the rows, and whether the rows
 * scroll.
 */
data class HomeGridMetrics(val rowHeight: Dp, val spacing: Dp, val scrolls: Boolean)
