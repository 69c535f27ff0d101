/*
 * Lays out one swatch per preset price colour, followed by a custom colour button, inside a flow
 * row. Picking a swatch sends onChange a price colour change, and the button sets pickPrice to
 * true. All of these controls are disabled while item tiles are coloured.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.sales.compose.SalesLook

internal class PriceColorsRow(
    private val tilesColoured: Boolean,
    private val look: SalesLook,
    private val swatchSize: Dp,
    private val onChange: (transform: SalesLook.() -> SalesLook) -> Unit,
    private val pickPrice: MutableState<Boolean>,
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(p1: FlowRowScope) {
        with(p1) {
            PRICE_COLORS.forEach { (color, name) ->
                SwatchBox(
                    swatch = Swatch(name, Color(color), look.priceTextColor == color),
                    enabled = !tilesColoured,
                    size = swatchSize,
                    onClick = remember(onChange, color) { PriceColorSelect(onChange, color) },
                )
            }
            // No preset matches the current price colour, so a custom one is in use
            val custom = PRICE_COLORS.none { (color, _) -> color == look.priceTextColor }
            OutlinedButton(
                onClick = remember { PickPriceOpen(pickPrice) },
                modifier = Modifier.heightIn(44.dp),
                enabled = !tilesColoured,
                border = BorderStroke(
                    width = if (custom) 2.dp else 1.dp,
                    color = if (custom && !tilesColoured) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                ),
            ) { CustomLabel(custom = custom)(this) }
        }
    }
}
