/*
 * Returns a callback that sends onChange an updater setting tileSpacingV to the chosen value.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal fun TileVerticalSpacingSelected(
    onChange: ((SalesLook) -> SalesLook) -> Unit,
): (Float) -> Unit = { value -> onChange { l -> l.copy(tileSpacingV = value) } }
