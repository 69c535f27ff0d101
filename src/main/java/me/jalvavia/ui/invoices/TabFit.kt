package me.jalvavia.ui.invoices

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Label text size and cell padding used to fit a tab row.
 */
data class TabFit(val labelSize: TextUnit, val cellPadding: Dp)
