package me.jalvavia.ui.tables.compose

/**
 * The three font sizes a table card uses.
 */
data class TableCardText(val name: Float, val amount: Float, val owner: Float)
