package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.InvoiceType

/** The type-selector segment's tap action: switch the invoice type. */
@Suppress("ktlint:standard:filename")
private class InvoiceTypeSegmentClick(
  private val onTypeSelected: (InvoiceType) -> Unit,
  private val type: InvoiceType,
) : () -> Unit {
  /**
   * Reports the type this segment was built with, not the currently selected one.
   */
  override fun invoke() {
    onTypeSelected(type)
  }
}
