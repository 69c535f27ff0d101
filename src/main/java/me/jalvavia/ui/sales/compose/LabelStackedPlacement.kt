/*
 * Stacks two measured placeables: label at the top start corner, value beneath it after between
 * pixels.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Placeable

private class LabelStackedPlacement(
    private val labelP: Placeable,
    private val valueP: Placeable,
    private val between: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(p1: Placeable.PlacementScope) {
        with(p1) {
            labelP.placeRelative(0, 0)
            valueP.placeRelative(0, labelP.height + between)
        }
    }
}
