/*
 * Draws one SwatchBox per swatch at swatchSize dp, and a click on one reports its position to
 * onPick.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class SwatchFlowRow(
  private val swatches: List<Swatch>,
  private val swatchSize: Float,
  private val onPick: (Int) -> Unit,
) : @Composable (FlowRowScope) -> Unit {
  @Composable
  override fun invoke(flowRowScope: FlowRowScope) {
    // The index follows list order, so onPick receives the swatch's position in swatches.
    swatches.forEachIndexed { index, swatch ->
      SwatchBox(swatch, size = swatchSize.dp, onClick = { onPick(index) })
    }
  }
}
