/*
 * Turns a ratio pick into an onChange call: invoke wraps the ratio in a TabletPanelRatioCopy
 * updater that sets only panelRatio.
 */
package me.jalvavia.ui.settings.salesscreen

import kotlin.Unit
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

private class TabletPanelRatioChange(private val onChange: ((SalesLook) -> SalesLook) -> Unit) :
    (SettingsManager.TabletPanelRatio) -> Unit {
    override fun invoke(ratio: SettingsManager.TabletPanelRatio) {
        onChange(TabletPanelRatioCopy(ratio))
    }
}
