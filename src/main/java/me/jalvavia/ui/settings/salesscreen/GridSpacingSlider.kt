/*
 * Passes slider values to onChange as a SalesLook update of gridSpacing.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook
import kotlin.math.roundToInt

private class GridSpacingSlider(private val onChange: ((SalesLook) -> SalesLook) -> Unit) :
  (Float) -> Unit {
  /**
   * For example, 2.34 becomes 23.4, rounds to 23, and is stored as 2.3.
   */
  override fun invoke(spacing: Float) {
    // Rounded to one decimal place.
    onChange { it.copy(gridSpacing = (spacing * 10).roundToInt() / 10f) }
  }
}
