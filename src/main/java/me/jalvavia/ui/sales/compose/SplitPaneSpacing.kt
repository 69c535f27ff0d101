/*
 * Vertical split-pane spacing: top and bottom margins, header and button gaps.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp

data class SplitPaneSpacing(
    val top: Dp,
    val headerGap: Dp,
    val buttonsGap: Dp,
    val bottom: Dp,
)
