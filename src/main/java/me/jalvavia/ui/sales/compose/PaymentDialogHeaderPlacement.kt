package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Placeable

/** Places the title shifted left by the inset and centered vertically. */
@Suppress("ktlint:standard:filename")
private class PaymentDialogHeaderPlacement(
  private val placeable: Placeable,
  private val inset: Int,
  private val height: Int,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(receiver: Placeable.PlacementScope) {
    with(receiver) {
      // An x of -inset pulls the title left; y centers it, e.g. height 36 and title 40 give -2.
      placeable.place(
        -inset,
        (height - placeable.height) / 2,
      )
    }
  }
}
