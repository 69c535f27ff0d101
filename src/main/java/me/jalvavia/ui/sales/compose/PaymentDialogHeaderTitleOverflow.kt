package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.text.TextLayoutResult

/**
 * Step the title sp down by 1 on each overflowing layout, as long as it
 * stays above 16 sp (scaled).
 */
@Suppress("ktlint:standard:filename")
private class PaymentDialogHeaderTitleOverflow(
  private val uiScale: Float,
  private val titleSpState: MutableFloatState,
) : (TextLayoutResult) -> Unit {
  override fun invoke(result: TextLayoutResult) {
    // This repeats on each overflowing layout; the check comes before the step, so the size can
    // end up to 1 sp below 16 sp scaled.
    if (result.hasVisualOverflow &&
      titleSpState.floatValue > 16 * uiScale
    ) {
      titleSpState.floatValue = titleSpState.floatValue - 1f
    }
  }
}
