/*
 * Forwards the slider width, unrounded, to onChange as a SalesLook panelWidth update.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

private class PanelWidthSlider(private val onChange: ((SalesLook) -> SalesLook) -> Unit) :
  (Float) -> Unit {
  override fun invoke(width: Float) {
    onChange { it.copy(panelWidth = width) }
  }
}
