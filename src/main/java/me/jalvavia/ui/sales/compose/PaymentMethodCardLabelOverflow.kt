package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.text.TextLayoutResult

/**
 * For a one-line label, step the sp down by 1 on each overflowing layout,
 * as long as it stays above seven eighths of the full size.
 */
@Suppress("ktlint:standard:filename")
private class PaymentMethodCardLabelOverflow(
  private val oneLine: Boolean,
  private val fullSp: Float,
  private val labelSpState: MutableFloatState,
) : (TextLayoutResult) -> Unit {
  override fun invoke(result: TextLayoutResult) {
    // Multi-line labels never shrink. The check comes before the step: a full 16 sp stops at 14,
    // but a full 20 can reach 17.
    if (oneLine &&
      result.hasVisualOverflow &&
      labelSpState.floatValue > fullSp * 0.875f
    ) {
      labelSpState.floatValue = labelSpState.floatValue - 1f
    }
  }
}
