/*
 * Returns a copy of the look with only itemTilesColoured replaced by v.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class TilesColouredLookChange(
    private val v: Boolean,
) : (SalesLook) -> SalesLook {
    override fun invoke(it: SalesLook): SalesLook = it.copy(itemTilesColoured = v)
}
