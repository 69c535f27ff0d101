/*
 * Applies the mode fixed at construction by passing onChange a transform built with
 * SalesLook.withMode.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook
import me.jalvavia.ui.sales.compose.SalesMode

internal class ModeSelect(
  private val onChange: ((SalesLook) -> SalesLook) -> Unit,
  private val mode: SalesMode,
) : () -> Unit {
  override fun invoke() {
    onChange { it.withMode(mode) }
  }
}
