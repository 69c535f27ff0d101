package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Placeable

/** Label on the start edge, value on the end edge, both vertically centered. */
private class LabelValuePlacement(
    private val labelP: Placeable,
    private val height: Int,
    private val valueP: Placeable,
    private val available: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(p1: Placeable.PlacementScope) {
        with(p1) {
            // Integer division rounds the centering offset down. With height 41 and label height
            // 20, y is 10. placeRelative mirrors x in right-to-left layouts.
            labelP.placeRelative(0, (height - labelP.height) / 2)
            // End-aligned: with available 300 and width 80, x is 220.
            valueP.placeRelative(available - valueP.width, (height - valueP.height) / 2)
        }
    }
}
