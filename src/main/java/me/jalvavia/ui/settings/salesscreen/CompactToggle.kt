/*
 * Hands onChange a transform that sets compactMode to the toggle's new value and keeps every other
 * field.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

private class CompactToggle(private val onChange: ((SalesLook) -> SalesLook) -> Unit) :
  (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) {
    onChange { it.copy(compactMode = enabled) }
  }
}
