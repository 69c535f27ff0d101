/*
 * Wraps each toggled boolean minEq0 in a tile-colouring look change and hands it to onChange.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class TilesColouredToggle(
    private val onChange: (transform: SalesLook.() -> SalesLook) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(minEq0: Boolean) {
        onChange(TilesColouredLookChange(minEq0))
    }
}
