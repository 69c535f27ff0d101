package me.jalvavia.ui.tables.compose

import androidx.compose.ui.text.TextStyle

/**
 * The text styles used on a table card.
 */
data class TableCardStyles(
    val name: TextStyle,
    val amount: TextStyle,
    val free: TextStyle,
    val owner: TextStyle,
)
