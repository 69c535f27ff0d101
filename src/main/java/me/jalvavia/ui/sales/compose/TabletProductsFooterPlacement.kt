/*
 * Places the picker at the top left, then a row one gap below it, with cash at the left edge and
 * card at the right edge.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Placeable

internal class TabletProductsFooterPlacement(
    private val picker: Placeable,
    private val gap: Int,
    private val cash: Placeable,
    private val buttonsHeight: Int,
    private val card: Placeable,
    private val width: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        val y = picker.height + gap
        with(scope) {
            picker.placeRelative(0, 0)
            // Centers cash in the row; for example, a buttonsHeight of 60 and a cash height of 40
            // put it 10 below y.
            cash.placeRelative(0, y + (buttonsHeight - cash.height) / 2)
            card.placeRelative(width - card.width, y + (buttonsHeight - card.height) / 2)
        }
    }
}
