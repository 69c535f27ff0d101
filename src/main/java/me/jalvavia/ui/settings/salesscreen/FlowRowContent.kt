/*
 * Takes the swatch size as its argument and places the price colour row in a FlowRow with 8 dp
 * gaps in both directions, so the swatches wrap onto new lines when the width runs out.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.sales.compose.SalesLook

internal class FlowRowContent(
    private val tilesColoured: Boolean,
    private val look: SalesLook,
    private val onChange: (transform: SalesLook.() -> SalesLook) -> Unit,
    private val pickPrice: MutableState<Boolean>,
) : @Composable (Dp) -> Unit {
    @Composable
    override fun invoke(p1: Dp) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PriceColorsRow(
                tilesColoured = tilesColoured,
                look = look,
                swatchSize = p1,
                onChange = onChange,
                pickPrice = pickPrice,
            )(this)
        }
    }
}
