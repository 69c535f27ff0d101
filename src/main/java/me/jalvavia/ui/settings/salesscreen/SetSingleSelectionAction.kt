/*
 * Sends the SetSingleSelectionLook update to onChange when invoked with no arguments.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class SetSingleSelectionAction(private val onChange: ((SalesLook) -> SalesLook) -> Unit) : () -> Unit {
  override fun invoke() = onChange(SetSingleSelectionLook)
}
