/*
 * Update function that copies a SalesLook, replacing only portraitProductsViewMode with the stored
 * mode and keeping every other field.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal class PortraitViewModeLook(private val v: SettingsManager.PortraitCartProductsViewMode) : Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook = it.copy(portraitProductsViewMode = v)
}
