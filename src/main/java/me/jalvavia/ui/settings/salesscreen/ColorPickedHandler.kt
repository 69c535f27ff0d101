/*
 * Wraps a picked colour in a SetProductColorLook update and passes it to onChange, setting the
 * colour for all products.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal class ColorPickedHandler(private val onChange: ((SalesLook) -> SalesLook) -> Unit) : Function1<SettingsManager.ProductItemColor, Unit> {
  override fun invoke(c: SettingsManager.ProductItemColor) = onChange(SetProductColorLook(c))
}
