/*
 * Update function that returns a copy of the given SalesLook with only categoryTileFrame replaced
 * by the stored value.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.ui.sales.compose.SalesLook

internal class CategoryTileFrameLook(private val v: CategoryTileFrame) : Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook = it.copy(categoryTileFrame = v)
}
