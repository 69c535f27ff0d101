/*
 * Wraps a chosen portrait products view mode in a PortraitViewModeLook update and passes it to
 * onChange for the caller to apply.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal class PortraitViewModeChangedHandler(
  private val onChange: ((SalesLook) -> SalesLook) -> Unit,
) : Function1<SettingsManager.PortraitCartProductsViewMode, Unit> {
  override fun invoke(v: SettingsManager.PortraitCartProductsViewMode) = onChange(PortraitViewModeLook(v))
}
