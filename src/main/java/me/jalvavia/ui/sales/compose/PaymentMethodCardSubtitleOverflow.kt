package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.text.TextLayoutResult

/**
 * Auto-scale the subtitle down by 1 sp on each overflowing layout, but only
 * while the smaller size stays at or above seven eighths of the full size.
 */
@Suppress("ktlint:standard:filename")
private class PaymentMethodCardSubtitleOverflow(
  private val subtitleFullSp: Float,
  private val subtitleSpState: MutableFloatState,
) : (TextLayoutResult) -> Unit {
  override fun invoke(result: TextLayoutResult) {
    // The size after the step is checked, so it never drops below seven eighths: a full 20 sp
    // stops at 18, with a floor of 17.5.
    if (result.hasVisualOverflow &&
      (subtitleSpState.floatValue - 1f) >= (subtitleFullSp * 0.875f)
    ) {
      subtitleSpState.floatValue = subtitleSpState.floatValue - 1f
    }
  }
}
