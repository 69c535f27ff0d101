/*
 * Lays out one row: the picker is centered vertically at the left and the card is flush right,
 * with cash one gap to its left. tabletQuickPayTop gives the tops of card and cash from the row
 * height, their own height and the tablet flag.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Placeable

internal class TabletProductsFooterQuickPayPlacement(
    private val picker: Placeable,
    private val height: Int,
    private val width: Int,
    private val card: Placeable,
    private val tablet: Boolean,
    private val cash: Placeable,
    private val gap: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            picker.placeRelative(0, (height - picker.height) / 2)
            val cardX = width - card.width
            card.placeRelative(cardX, tabletQuickPayTop(height, card.height, tablet))
            // For example, width 400, card width 100, gap 8 and cash width 80 put cash at x = 212.
            cash.placeRelative(cardX - gap - cash.width, tabletQuickPayTop(height, cash.height, tablet))
        }
    }
}
