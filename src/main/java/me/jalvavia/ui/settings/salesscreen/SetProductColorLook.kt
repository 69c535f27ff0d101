/*
 * Update function that copies a SalesLook with globalProductColor set to the stored colour,
 * leaving per-category colours unchanged.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal class SetProductColorLook(private val color: SettingsManager.ProductItemColor) : Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook = it.copy(globalProductColor = color)
}
