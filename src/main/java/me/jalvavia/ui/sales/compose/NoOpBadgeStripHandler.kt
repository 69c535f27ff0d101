package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp

// Default onBadgeStrip handler of TabletProductsGrid; does nothing.
internal object NoOpBadgeStripHandler : (Boolean, Dp) -> Unit {
    /**
     * Ignores both arguments, so a badge-strip click has no effect.
     */
    override fun invoke(badgeStrip: Boolean, tileWidth: Dp) {}
}
