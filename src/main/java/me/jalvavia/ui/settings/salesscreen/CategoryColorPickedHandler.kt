/*
 * Turns a colour picked for one category into a SetCategoryColorLook update and hands that update
 * to onChange, which receives a transform rather than a finished SalesLook.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.sales.compose.SalesLook

internal class CategoryColorPickedHandler(
  private val onChange: ((SalesLook) -> SalesLook) -> Unit,
  private val category: Category,
) : Function1<SettingsManager.ProductItemColor, Unit> {
  /**
   * Each pick builds a new update bound to this handler's category.
   */
  override fun invoke(c: SettingsManager.ProductItemColor) = onChange(SetCategoryColorLook(category, c))
}
