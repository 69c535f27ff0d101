/*
 * Maps a chosen option index to a SalesLook update that replaces the tile colour scheme.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

private class ColorSchemeSelect(private val onChange: ((SalesLook) -> SalesLook) -> Unit) :
  (Int) -> Unit {
  override fun invoke(index: Int) {
    onChange {
      // The index must lie within the entries list, or the lookup throws.
      it.copy(tileScheme = SettingsManager.TabletGridColorScheme.entries[index])
    }
  }
}
