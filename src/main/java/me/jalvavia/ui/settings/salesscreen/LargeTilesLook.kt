/*
 * Update function that copies a SalesLook with largeCategoryTiles set to the stored flag.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class LargeTilesLook(private val v: Boolean) : Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook = it.copy(largeCategoryTiles = v)
}
