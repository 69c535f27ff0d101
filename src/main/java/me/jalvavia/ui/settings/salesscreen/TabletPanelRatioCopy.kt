/*
 * Function object that returns a copy of the given look with panelRatio set to the stored ratio.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal class TabletPanelRatioCopy(private val ratio: SettingsManager.TabletPanelRatio) : (SalesLook) -> SalesLook {
    override fun invoke(it: SalesLook): SalesLook = it.copy(panelRatio = ratio)
}
