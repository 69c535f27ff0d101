/*
 * Update function that copies a SalesLook with portraitSelectionMode set to MULTIPLE, whatever
 * mode it held before.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal object SetMultipleSelectionLook : Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook = it.copy(portraitSelectionMode = SettingsManager.PortraitCartSelectionMode.MULTIPLE)
}
