/*
 * Builds an updater that replaces tileColor with the given ARGB value.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal fun TileColorChange(argb: Int): (SalesLook) -> SalesLook = { l -> l.copy(tileColor = argb) }
