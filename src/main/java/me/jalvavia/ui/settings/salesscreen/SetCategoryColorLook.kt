/*
 * Builds a SalesLook update that sets one category's colour in categoryColors, keyed by category
 * id; picking DEFAULT removes that category's entry instead.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.sales.compose.SalesLook

internal class SetCategoryColorLook(private val category: Category, private val color: SettingsManager.ProductItemColor) :
  Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook {
    // Adding the pair replaces any colour already stored for this id, e.g. RED then DEFAULT leaves
    // no entry.
    val updated = it.categoryColors + (category.id to color)
    // Only non-default colours are kept as category overrides.
    return it.copy(categoryColors = updated.filterValues { v -> v != SettingsManager.ProductItemColor.DEFAULT })
  }
}
