package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Measures the title, trims a 12 dp inset off its width, caps its height at
 * 36 dp (scaled) and places it shifted left by the inset, centered vertically.
 */
@Suppress("ktlint:standard:filename")
private class PaymentDialogHeaderLayout(
  private val uiScale: Float,
) : (
  MeasureScope,
  Measurable,
  Constraints,
) -> MeasureResult {
  override fun invoke(
    scope:
      MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
  ): MeasureResult {
    val inset = with(scope) { 12.dp.roundToPx() }
    val placeable = measurable.measure(constraints)
    // Only the reported height is capped at 36 dp scaled; a taller title keeps its own height and
    // overhangs evenly.
    val h = placeable.height.coerceAtMost(with(scope) { (36 * uiScale).dp.roundToPx() })
    // The reported width drops by the inset, matching the -inset shift, e.g. 200 px minus 24 gives
    // 176.
    return scope.layout(placeable.width - inset, h) {
      placeable.place(-inset, (h - placeable.height) / 2)
    }
  }
}
