/*
 * Update function that copies a SalesLook with groupRows set to the stored count.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class GroupRowsLook(private val v: Int) : Function1<SalesLook, SalesLook> {
  override fun invoke(it: SalesLook): SalesLook = it.copy(groupRows = v)
}
