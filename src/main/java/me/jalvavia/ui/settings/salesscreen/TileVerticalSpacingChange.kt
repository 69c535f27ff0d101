/*
 * Builds an updater that replaces tileSpacingV with the given value.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal fun TileVerticalSpacingChange(value: Float): (SalesLook) -> SalesLook =
    { l -> l.copy(tileSpacingV = value) }
