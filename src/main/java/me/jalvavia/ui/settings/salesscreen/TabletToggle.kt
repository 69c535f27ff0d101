/*
 * Forwards the toggle state to onChange as a transform that sets tabletLayout and keeps the other
 * fields.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class TabletToggle(private val onChange: ((SalesLook) -> SalesLook) -> Unit) :
  (Boolean) -> Unit {
  override fun invoke(tablet: Boolean) {
    onChange { it.copy(tabletLayout = tablet) }
  }
}
