/*
 * Composable that shows a two-option selector for the portrait products view mode, marking the
 * mode currently held in look; picking an option goes through PortraitViewModeChangedHandler,
 * which sends a PortraitViewModeLook update to onChange.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.sales.compose.SalesLook

internal class PortraitViewModeOptions(
  private val look: SalesLook,
  private val onChange: ((SalesLook) -> SalesLook) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    OptionSelector(
      options = listOf(
        OptionItem(SettingsManager.PortraitCartProductsViewMode.GRID, "Mreža"),
        OptionItem(SettingsManager.PortraitCartProductsViewMode.LIST, "Lista"),
      ),
      selected = look.portraitProductsViewMode,
      onSelected = remember(onChange) { PortraitViewModeChangedHandler(onChange) },
      fillWidth = false,
      height = 42.dp,
    )
  }
}
