/*
 * Wraps a new group row count in a GroupRowsLook update for onChange.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class GroupRowsChangedHandler(private val onChange: ((SalesLook) -> SalesLook) -> Unit) : Function1<Int, Unit> {
  override fun invoke(i: Int) = onChange(GroupRowsLook(i))
}
