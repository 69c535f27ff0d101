/*
 * Wraps a chosen category tile frame in a CategoryTileFrameLook update and passes it to onChange
 * to apply.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.ui.sales.compose.SalesLook

internal class CategoryTileFrameChangedHandler(
  private val onChange: ((SalesLook) -> SalesLook) -> Unit,
) : Function1<CategoryTileFrame, Unit> {
  override fun invoke(v: CategoryTileFrame) = onChange(CategoryTileFrameLook(v))
}
