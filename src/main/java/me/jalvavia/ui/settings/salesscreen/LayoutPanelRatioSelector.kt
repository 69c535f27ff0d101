/*
 * Shows the panel ratio choices as a full-width, non-scrolling row of options with the current
 * look.panelRatio marked. Picking one sends onChange a transform that replaces panelRatio.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.sales.compose.SalesLook

internal class LayoutPanelRatioSelector(
  private val look: SalesLook,
  private val onChange: ((SalesLook) -> SalesLook) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Each TabletPanelRatio entry becomes an option labelled by its displayName. onSelect is
    // remembered per onChange, so recomposition reuses the lambda until onChange changes.
    OptionSelector(
      items = SettingsManager.TabletPanelRatio.entries.map { OptionItem(it, it.displayName) },
      selected = look.panelRatio,
      onSelect = remember(onChange) {
        { ratio: SettingsManager.TabletPanelRatio -> onChange { it.copy(panelRatio = ratio) } }
      },
      scrollable = false,
      itemHeight = 44.dp,
      fillWidth = true,
    )
  }
}
