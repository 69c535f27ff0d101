package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp

// Passes badgeStrip and tileWidth to onBadgeStrip in TabletProductsGrid.
internal class BadgeStripClickAction(
    private val onBadgeStrip: (Boolean, Dp) -> Unit,
    private val badgeStrip: Boolean,
    private val tileWidth: Dp,
) : () -> Unit {
    /**
     * Both values are fixed when the action is built, not read at click time.
     */
    override fun invoke() = onBadgeStrip(badgeStrip, tileWidth)
}
