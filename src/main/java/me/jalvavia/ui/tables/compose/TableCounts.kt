package me.jalvavia.ui.tables.compose

/**
 * How many tables are in each state.
 */
data class TableCounts(val free: Int, val mine: Int, val other: Int)
