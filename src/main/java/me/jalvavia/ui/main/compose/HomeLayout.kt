package me.jalvavia.ui.main.compose

import androidx.compose.ui.unit.Dp

/**
 * A grid layout: its spacing, slot size and grid metrics, plus the [tighten] factor.
 */
data class HomeLayout(val spacing: HomeSpacing, val slot: Dp, val metrics: HomeGridMetrics, val tighten: Float)
