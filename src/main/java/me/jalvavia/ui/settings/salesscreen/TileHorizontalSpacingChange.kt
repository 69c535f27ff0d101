/*
 * Builds an updater that replaces tileSpacingH with the given value.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal fun TileHorizontalSpacingChange(value: Float): (SalesLook) -> SalesLook =
    { l -> l.copy(tileSpacingH = value) }
